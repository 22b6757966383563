/*
 * One mod entry parsed by Gson. The hash links it to favorites, and the title, text and image fill
 * a list row.
 */
package build.house.mods1samantas.presentation.fragment

import com.google.gson.annotations.SerializedName

data class ModsItemModel(
    @SerializedName(value = "685y89k_g5") val hash: String,
    @SerializedName(value = "685y89kt3") val title: String,
    @SerializedName(value = "685y89kd4") val text: String,
    @SerializedName(value = "685y89ki1") val image: String,
    @SerializedName(value = "685y89kf2") val file: String
)
