/*
 * Gson target for the root JSON object: four string fields plus the list of mod entries, each
 * bound to its serialized key.
 */
package build.house.mods1samantas.presentation.fragment

import com.google.gson.annotations.SerializedName

data class ModsDataModel(
    @SerializedName(value = "685y89k_efu") val efu: String,
    @SerializedName(value = "685y89k_bwq") val bwq: String,
    @SerializedName(value = "685y89k_6") val aaa: String,
    @SerializedName(value = "685y89k_27l") val bbb: String,
    @SerializedName(value = "685y89k_list") val list: MutableList<ModsItemModel>
)
