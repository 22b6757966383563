/*
 * Reads bundled assets: images and mod files from the komods asset folder, and the text of
 * mapa.json. Every read goes through App.instance.assets, so these functions work only after
 * App.onCreate has set the instance. copyModToFile exports one komods asset into a MMods folder
 * under the public Downloads directory, replacing any earlier copy.
 */
package build.house.mods1samantas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object AllUtils {

    fun getImageFromAssets(name: String): Bitmap {
        // The stream is closed by use once decoding ends; name is a path relative to komods, the
        // same folder copyModToFile reads.
        return App.instance.assets.open("komods/$name").use { BitmapFactory.decodeStream(it) }
    }

    // Returns false when the copy could not be written.
    fun copyModToFile(name:String): Boolean {
        var fileToGo: File
        val downloadsPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString()
        val dir = File("$downloadsPath/MMods/")
        if(!dir.exists()){
            dir.mkdir()
        }
        fileToGo = File(dir, name)
        if(fileToGo.exists()){
            fileToGo.delete()
            fileToGo = File(dir, name) // заново создаём объект с тем же путём
        }
        val iS = App.instance.assets.open("komods/$name")

        var outS: OutputStream? = null

        try {
            outS = FileOutputStream(fileToGo)
        } catch (e: Exception){
            e.printStackTrace()
        }
        // outS?.use yields Unit after a finished copy and null when the output stream could not be
        // opened, so false comes only from that case; an IOException while copying propagates
        // instead.
        return iS.use { outS?.use { copyFile(iS, it) } } != null
    }

    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while (true) {
            read = `in`.read(buffer)
            if (read != -1) {
                // Only the bytes actually read are written, so a 2500-byte asset goes out as 1024,
                // 1024 and 452.
                out.write(buffer, 0, read)
            } else break
        }
    }

    // Json data
    fun getJsonDataFromAssets(): String? {
        return try {
            val inputStream = App.instance.assets.open("mapa.json")
            inputStream.bufferedReader().use{
                it.readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as a missing asset, gives null instead of throwing.
            null
        }
    }

}
