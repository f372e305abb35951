package com.jallalio.gpsfaker.export

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jallalio.gpsfaker.R
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Class to create a GPX file to export a route to.
 */
object GpxExporter {

    private fun writeRouteFile(context: Context, name: String?, coordinates: List<LatLng>): File? {
        var completeName = name
        // A null or empty name falls back to a default. The name, with path separators replaced, is
        // also used as the file name, so a repeated name overwrites the earlier file.
        if (completeName == null || completeName.isEmpty())
            completeName = "GPSFakerRoute"

        val file = File(context.filesDir, "${completeName.replace(File.separatorChar, '_')}.gpx")
        // Only the XML text is escaped.
        val openingTags = "<trk>\n<name>${escapeXml(completeName)}</name>\n<trkseg>\n"

        var contents = ""
        for (latLng in coordinates) {
            // One track point per coordinate, in list order. An empty list gives an empty track
            // segment.
            contents = contents.plus("<trkpt lat=\"${latLng.latitude}\" lon=\"${latLng.longitude}\"></trkpt>\n")
        }

        try {
            val fileWriter = FileWriter(file, false)
            fileWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n")
            fileWriter.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"Example Studio\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
            fileWriter.append(openingTags)
            fileWriter.append(contents)
            fileWriter.append("</trkseg>\n</trk>\n</gpx>")
            fileWriter.flush()
            fileWriter.close()
        } catch (e: IOException) {
            // A write failure gives no file, so nothing missing or incomplete is shared.
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }

        return file
    }

    // Escapes characters that would otherwise break the XML element text.
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * Removes every .gpx file in filesDir, including previous exports.
     */
    private fun deleteExportedFiles(context: Context) {
        val files = context.filesDir.listFiles()
        val iter = files.iterator()
        while (iter.hasNext()) {
            val file = iter.next()
            if (file.extension == "gpx") {
                file.delete()
            }
        }
    }

    private fun shareFile(context: Context, file: File) {

        val intent = Intent(Intent.ACTION_SEND)
        // This authority has to match the FileProvider the app declares, or getUriForFile throws.
        val fileUri = FileProvider.getUriForFile(
            context,
            "com.jallalio.gpsfaker.provider",
            file
        )
        intent.type = "application/gpx+xml"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.gpx_subject)
        )
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.gpx_info))
        context.startActivity(
            Intent.createChooser(
                intent,
                context.getString(R.string.gpx_export)
            )
        )
    }

    fun exportRoute(context: Context?, name: String?, points: List<LatLng>) {
        if (context == null) return
        // Old exports must be deleted before writing, otherwise the new file would be removed too.
        deleteExportedFiles(context)
        writeRouteFile(context, name, points)?.let { shareFile(context, it) }
    }
}
