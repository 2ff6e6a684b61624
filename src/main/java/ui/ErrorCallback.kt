package ui

import com.example.myapplication.MyInfoFragment

/** The posts request failed (gets the error String); 0: the fragment shows it. */
class ErrorCallback(private val fragment: MyInfoFragment, private val id: Int) : (Any?) -> Unit {
    override fun invoke(error: Any?) = fragment.showLoadError(error.toString())
}
