/*
 * Row callbacks from MAdapter, each given the clicked adapter position.
 */
package build.house.mods1samantas.presentation.fragment

interface OnClickListener {
    fun onItemSelected(position: Int)
    fun onFavClicked(position: Int)
}
