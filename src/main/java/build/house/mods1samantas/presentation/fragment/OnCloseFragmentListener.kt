/*
 * One-method callback that MFrag implements and hands to DFrag.
 */
package build.house.mods1samantas.presentation.fragment

fun interface OnCloseFragmentListener {
    fun onFragmentClosed()
}
