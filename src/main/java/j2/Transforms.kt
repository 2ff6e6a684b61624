package j2

import d3.CircleCrop

class AvatarTransform : CircleCrop()
class CircleTransformation : CircleCrop()
/** The comment avatar's circle crop. */
class ImageTransform : CircleCrop()
