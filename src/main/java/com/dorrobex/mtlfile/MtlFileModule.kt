/*
 * Exposes three script-side calls: picking local files, copying a content Uri into the app's
 * external files directory, and reporting a Uri's extension. The picker call does not answer
 * itself. It stores its context in the shared companion callback and starts SelectActivity, which
 * later replies through that stored context. The copy and type calls answer directly, each first
 * initialising FileOperator with the application. Copy failures are logged and sent as an error
 * reply rather than thrown.
 */
package com.dorrobex.mtlfile

import ando.file.core.FileOperator
import ando.file.core.FileUtils

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dorrobex.mtlfile.Utils.LogUtil
import com.dorrobex.mtlfile.Utils.MouleUtil
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.uzmodule.UZModule
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import org.json.JSONObject

@SuppressLint("LongLogTag")
class MtlFileModule(webView: UZWebView?) : UZModule(webView) {
	/**
	 * Clamped to 1..5 on each picker call before it is passed to SelectActivity.
	 */
	private var maxNumber = 5
	
	fun jsmethod_chooseLocalFiles(uzModuleContext: UZModuleContext) {
		FileOperator.init(context().applicationContext as Application, true)
		
		// Set before the activity starts because SelectActivity reads this shared field to reply;
		// a later picker call replaces it, so only the latest caller receives the result.
		callback = uzModuleContext
		maxNumber = uzModuleContext.optInt("maxNumber", 5)
		val type = uzModuleContext.optString("type")
		val intent = Intent(context(), SelectActivity::class.java)
		if (type != null) {
			intent.putExtra("type", type)
		}
		// Out-of-range counts fall back to 5, so 0 or 8 become 5 while 3 stays 3.
		if (maxNumber > 5 || maxNumber < 1) {
			maxNumber = 5
		}
		intent.putExtra("maxNumber", maxNumber)
		
		startActivity(intent)
	}
	
	fun jsmethod_copyToInnerStorage(uzModuleContext: UZModuleContext) {
		FileOperator.init(context().applicationContext as Application, true)
		val urlStr = uzModuleContext.optString("url")
		val fileName = FileUtils.getFileNameFromUri(Uri.parse(urlStr))
		LogUtil.logd("[copyFieUriToInnerStorage] fileName = $fileName")
		// Only the last segment of the name is kept, so a name "a/b.txt" becomes b.txt directly
		// inside the external files directory.
		var destFile: File? = fileName?.let { File(context().getExternalFilesDir(null), File(it).name) }
		// A Uri without a file name, or a copy that failed, is an error, not a path.
		if (destFile == null || !copyFieUriToInnerStorage(context(), Uri.parse(urlStr), destFile)) {
			uzModuleContext.error(JSONObject().put("message", "copy failed"), false)
			return
		}
		val result = HashMap<String, Any>(4)
		// Reaching this point means destFile is non-null, so status and path are always filled.
		destFile?.path?.let {
			result["status"] = true
			result["path"] = destFile.path
		}
		MouleUtil.succes(uzModuleContext, result, true)
	}
	
	fun jsmethod_getFileType(uzModuleContext: UZModuleContext){
		FileOperator.init(context().applicationContext as Application, true)
		val urlStr = uzModuleContext.optString("url")
		// A success reply is sent even when no extension is found; the map is then empty, with no
		// status key.
		val fileType = FileUtils.getExtension(Uri.parse(urlStr))
		val result = HashMap<String, Any>(4)
		fileType?.let {
			result["status"] = true
			result["fileType"] = fileType
		}
		MouleUtil.succes(uzModuleContext, result, true)
	}


	/**
	 * Overwrites any existing file of the same name; failures are logged, and false tells the
	 * caller.
	 */
	private fun copyFieUriToInnerStorage(context: Context, fileUri: Uri, destFile: File): Boolean {
		// A directory cannot be opened for writing, so it is rejected before anything is deleted.
		if (destFile.isDirectory) {
			LogUtil.logd("[copyFieUriToInnerStorage] destination is a directory: ${destFile.path}")
			return false
		}
		var fos: FileOutputStream? = null
		var ins: InputStream? = null
		var copied = false
		try {
			ins = context.contentResolver.openInputStream(fileUri)
			// Reached only after openInputStream returns without throwing, so a source that fails
			// to open leaves an existing file untouched.
			if (destFile.exists()) {
				destFile.delete()
			}
			fos = FileOutputStream(destFile)
			val buffer = ByteArray(1024 * 4)
			var len: Int
			// read returns -1 at end of stream; a zero-length read writes nothing and the loop
			// continues.
			while ((ins!!.read(buffer).also { len = it }) >= 0) {
				fos.write(buffer, 0, len)
			}
			copied = true
		} catch (e: Exception) {
			LogUtil.logd("[copyFieUriToInnerStorage] copy file uri to inner storage e = $e")
		} finally {
			// Flush and sync push the bytes to storage before closing; a failure here marks the
			// copy as failed even if every read and write succeeded.
			try {
				fos?.flush()
				fos?.fd?.sync()
				fos?.close()
				ins?.close()
			} catch (e: Exception) {
				LogUtil.logd("[copyFieUriToInnerStorage] close stream e = $e")
				copied = false
			}
		}
		return copied
	}

	/**
	 * Shared with SelectActivity and never cleared, so it holds the context of the last picker
	 * call.
	 */
	companion object {
		var callback: UZModuleContext? = null
	}
}
