package com.example.myapplication

/** Picks a tag and returns its "id" and "name" (request 2 of PublishNewComicActivity). */
class TagSelectionActivity : CategorySelectionActivity(true)
