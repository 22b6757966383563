/*
 * Lists only the mods the user has marked as favorites, keeping the list in step with the Realm
 * Favorites table. When the view is built, the full mod list is parsed from bundled JSON.
 * loadFavList then narrows that list to mods whose hash has a Favorites row and hands both lists
 * to the adapter. Tapping a row opens DFrag over the main container, with this fragment as its
 * close listener, so the list is reloaded when the detail screen is dismissed.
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

class FavFrag : Fragment(R.layout.fragment_favorites), OnClickListener, OnCloseFragmentListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var modsAdapter: MAdapter
    private val json = Gson()
    private lateinit var dataList: List<ModsItemModel>
    private var favList: List<Favorites> = emptyList()
    private lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Realm is opened here and closed in onDestroy, so it spans every view this fragment
        // creates.
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The JSON is parsed again on each view creation, so dataList starts from the full list
        // every time the view is rebuilt.
        dataList = json.fromJson(AllUtils.getJsonDataFromAssets(), ModsDataModel::class.java).list
        modsAdapter = MAdapter()
        modsAdapter.setListener(this)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = modsAdapter
        recyclerView.setHasFixedSize(true)
        loadFavList()
    }

    override fun onItemSelected(position: Int) {
        // position indexes the filtered dataList, which is the same list the adapter shows.
        val frag = DFrag(dataList[position])
        frag.setCloseListener(this)
        parentFragmentManager.beginTransaction().addToBackStack("mod").add(R.id.main_container, frag).commit()
    }

    override fun onFavClicked(position: Int) {
        val check = realm.where(Favorites::class.java).equalTo("hash", dataList[position].hash).findFirst()
        if (check != null) {
            realm.executeTransaction { r -> r.where(Favorites::class.java).equalTo("hash", check.hash).findAll().deleteAllFromRealm() }
        } else {
            // The new id is the largest id plus one, or 1 when the table is empty.
            realm.executeTransaction { r -> val nextId = (r.where(Favorites::class.java).max("id")?.toLong() ?: 0L) + 1; r.createObject(Favorites::class.java, nextId).hash = dataList[position].hash }
        }
        loadFavList()
    }

    private fun loadFavList() {
        favList = realm.where(Favorites::class.java).findAll()
        // dataList is replaced by the filtered result, so each later call narrows the list
        // further. A mod filtered out here stays out until the view is rebuilt.
        dataList = dataList.filter { m -> favList.any { it.hash == m.hash } }
        modsAdapter.setDataList(dataList)
        modsAdapter.setFavList(favList)
    }

    override fun onFragmentClosed() { loadFavList() }
}
