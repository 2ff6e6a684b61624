package g2

/** A gift as GiftAdapter shows it. */
class Gift(val imageUrl: String, val name: String, val price: Int)
