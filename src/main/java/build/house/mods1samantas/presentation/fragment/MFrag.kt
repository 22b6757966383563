/*
 * Parses the mod list from a JSON asset with Gson, shows it through MAdapter and stores favorites
 * in Realm. The fragment serves as the adapter's click listener and as the close listener for the
 * DFrag detail screen. After a favorite toggle or a detail close, it reads all favorites again and
 * pushes them to the adapter. Realm opens in onCreate and closes in onDestroy. onViewCreated must
 * build the adapter before calling loadFavorites.
 */
package build.house.mods1samantas.presentation.fragment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import build.house.mods1samantas.AllUtils
import build.house.mods1samantas.Favorites
import build.house.mods1samantas.R

import com.google.gson.Gson

import io.realm.Realm

class MFrag : Fragment(R.layout.fragment_mods), OnClickListener, OnCloseFragmentListener {

    /**
     * This is set in onViewCreated, so calling loadFavorites before then throws.
     */
    private lateinit var recyclerAdapter: MAdapter
    private lateinit var dataList: MutableList<ModsItemModel>
    private lateinit var recyclerView: RecyclerView
    /**
     * One instance is shared by all favorite queries and writes.
     */
    lateinit var realm: Realm
    private var favList = listOf<Favorites>()
    private val json = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dataList = loadMods()
        recyclerAdapter = MAdapter()
        recyclerAdapter.setDataList(dataList)
        recyclerAdapter.setListener(this)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = recyclerAdapter
        recyclerView.setHasFixedSize(true)
        // This runs after the adapter exists, because loadFavorites writes into it.
        loadFavorites()
    }

    override fun onItemSelected(position: Int) {
        val model = dataList[position]
        // DFrag gets this fragment as its close listener, so favorites reload when it closes.
        DFrag(model).also {
            it.setCloseListener(this)
        }.run {
            // The detail is added on top of main_container with a back stack entry, so Back
            // removes it.
            this@MFrag.parentFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .add(R.id.main_container, this, "mod")
                .commit()
        }
    }

    override fun onFavClicked(position: Int) {
        // This toggles by hash: an existing favorite is removed, otherwise a new one is created.
        val favorite = realm.where(Favorites::class.java).equalTo("hash", dataList[position].hash).findFirst()
        if (favorite != null) {
            realm.executeTransaction { realm ->
                realm.where(Favorites::class.java).equalTo("hash", favorite.hash)
                    .findAll()
                    .deleteAllFromRealm()
            }
        } else {
            realm.executeTransaction { realm ->
                val maxId = realm.where(Favorites::class.java).max("id")
                val nextId = (maxId?.toLong() ?: 0L) + 1
                this@MFrag.realm.createObject(Favorites::class.java, nextId).hash = dataList[position].hash
            }
        }
        loadFavorites()
    }

    private fun loadFavorites() {
        // Reopens the default Realm if the field was never set.
        if (!::realm.isInitialized) realm = Realm.getDefaultInstance()
        this.favList = realm.where(Favorites::class.java).findAll()
        recyclerAdapter.setFavList(favList)
    }

    private fun loadMods(): MutableList<ModsItemModel> {
        // Only the list is kept from the parsed root object.
        return json.fromJson(AllUtils.getJsonDataFromAssets(), ModsDataModel::class.java).list
    }

    /**
     * Reads favorites from Realm again, so the icons match the stored state.
     */
    override fun onFragmentClosed() {
        loadFavorites()
    }
}
