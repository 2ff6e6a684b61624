package com.example.myapplication

import com.example.myapplication.module.SearchComicActivity

/** Picks the work a new post relates to: the comic search screen, answering PublishPostActivity's request 1. */
class RelatedWorkSelectionActivity : SearchComicActivity()
