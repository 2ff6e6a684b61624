package util

import d3.CircleCrop

class CircleTransform : CircleCrop()
class CircleCropTransform : CircleCrop()
