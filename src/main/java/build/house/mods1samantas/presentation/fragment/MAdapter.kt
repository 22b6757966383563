/*
 * Shows mod entries in a RecyclerView, each row with an image, title, text and a favorite icon.
 * The adapter holds two lists: the items, which decide row count and positions, and the favorites,
 * which only decide each row's icon by matching hash. Either setter rebinds every row. Row and
 * icon clicks are passed on by position to one listener. Clicks do nothing until setListener has
 * been called.
 */
package build.house.mods1samantas.presentation.fragment

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import build.house.mods1samantas.AllUtils
import build.house.mods1samantas.App
import build.house.mods1samantas.Favorites
import build.house.mods1samantas.R

class MAdapter : RecyclerView.Adapter<MAdapter.ModsVH>() {

    /**
     * Positions passed to the listener index into this list, so callers must keep the same list
     * they set here.
     */
    private var dataList = listOf<ModsItemModel>()
    /**
     * Only checked for hash membership and never indexed by position.
     */
    private var favList = listOf<Favorites>()
    /**
     * Stays null until setListener runs, so the safe calls below drop any earlier clicks.
     */
    private var listener: OnClickListener? = null

    fun setDataList(data: List<ModsItemModel>) {
        this.dataList = data
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setFavList(favorites: List<Favorites>) {
        this.favList = favorites
        // A full rebind is needed because any row's icon may change when favorites change.
        notifyDataSetChanged()
    }

    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModsVH {
        val inflater = LayoutInflater.from(parent.context)
        return ModsVH(inflater, parent)
    }

    override fun onBindViewHolder(holder: ModsVH, position: Int) {
        holder.bind(dataList[position], position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class ModsVH(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(
            inflater.inflate(
                R.layout.item_mod_layout, parent, false
            )
        ) {

        /**
         * The views are nullable, so if the layout lacks an id, the matching bind step is silently
         * skipped.
         */
        private val img: AppCompatImageView? = itemView.findViewById(R.id.mod_image)
        private val modTitle: AppCompatTextView? = itemView.findViewById(R.id.mod_title)
        private val desc: AppCompatTextView? = itemView.findViewById(R.id.mod_text)
        private val favB: AppCompatImageView? = itemView.findViewById(R.id.favorite_button)

        fun bind(mod: ModsItemModel, position: Int) {
            img?.setImageBitmap(AllUtils.getImageFromAssets(mod.image))
            modTitle?.text = mod.title
            desc?.text = mod.text

            // The icon is on when any favorite has the same hash. For example, with favorite
            // hashes a and b, a mod with hash b shows ic_favorite_on. This is a linear scan of
            // favList on each bind.
            favB?.setImageDrawable(
                ContextCompat.getDrawable(
                    App.instance.applicationContext,
                    if (favList.any { it.hash == mod.hash })
                        R.drawable.ic_favorite_on else R.drawable.ic_favorite_off
                )
            )

            // The listeners are set again on every bind, so a recycled holder reports the position
            // it was last bound to.
            itemView.setOnClickListener {
                listener?.onItemSelected(position)
            }

            favB?.setOnClickListener {
                listener?.onFavClicked(position)
            }

        }

    }

}
