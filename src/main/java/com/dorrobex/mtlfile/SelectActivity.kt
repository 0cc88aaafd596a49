/*
 * Runs a short-lived picker screen. On creation it reads its options from the intent, configures a
 * multi-select FileSelector and launches it. When the system picker returns, onActivityResult
 * hands the data to the selector. The selector's callback then turns the chosen files into a JSON
 * list and replies through the context that MtlFileModule stored in its companion callback, while
 * errors reply with their message. The activity finishes after any result, and a cancelled or
 * empty selection sends no reply.
 */
package com.dorrobex.mtlfile

import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.dorrobex.mtlfile.Utils.LogUtil

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("LongLogTag")
class SelectActivity : Activity() {
	private var mFileSelector: FileSelector? = null
	/**
	 * Replaced by the intent's type extra only when that extra is non-empty.
	 */
	var type = "application/ofd"
	
	private var mOverLimitStrategy = 1
	private var maxNumber = 5
	private var linkedHashMap = LinkedHashMap<String, Any>()
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val tempType: String? = intent.getStringExtra("type")
		if (tempType != null && !TextUtils.isEmpty(tempType)) {
			type = tempType
		}
		
		// MtlFileModule has already clamped this to 1..5; 5 is used if the extra is absent.
		maxNumber = intent.getIntExtra("maxNumber", 5)
		
		chooseFile()
	}
	
	private fun callBackSuccess(results: MutableList<FileSelectResult>?) {
		if (MtlFileModule.callback != null) {
			val jObject = JSONObject()
			// A JSONException while building the reply is only printed, so the caller then
			// receives no reply.
			try {
				val jArray = JSONArray()
				// results is non-null here because onSuccess returns early on null or empty lists.
				for (i in results!!.indices) {
					val linkItem = JSONObject()
					
					// Paths under the app's own Documents folder are made relative by stripping
					// this prefix; an absolute path keeps it.
					val originFilePath =
						"Android/data/" + packageName + "/files/Documents/"
					// For example, with package p, "Android/data/p/files/Documents/r.ofd" becomes
					// "r.ofd"; "/storage/x/r.ofd" is left as is because removePrefix only matches
					// at the start.
					results[i].filePath = results[i].filePath?.removePrefix(originFilePath)
					// When no readable path remains, the content is copied locally so the caller
					// gets a usable path, or none if the copy fails.
					if (TextUtils.isEmpty(results[i].filePath) && results[i].uri != null) {
						results[i].filePath = copyToInnerStorage(results[i].uri!!)
					}
					
					linkItem.put("fileName", results[i].fileName)
					linkItem.put("filePath", results[i].filePath)
					linkItem.put("fileSize", results[i].fileSize)
					
					jArray.put(linkItem)
					LogUtil.logd("[callBack success] filePath == ${results.get(i).filePath}")
				}
				jObject.put("status", true)
				jObject.put("localfiles", jArray)
				
				LogUtil.logd("[callBack success] jObject == $jObject")
				// All selected files go out together in one array, in a single reply per
				// selection.
				MtlFileModule.callback!!.success(jObject, false)
			} catch (throwable: JSONException) {
				throwable.printStackTrace()
			}
		}
	}
	
	/**
	 * If error is null, JSONObject.put removes the key, so the reply carries no message field.
	 */
	private fun callBackError(error: String?) {
		if (MtlFileModule.callback != null) {
			val jObject = JSONObject()
			try {
				jObject.put("message", error)
				MtlFileModule.callback!!.error(jObject, false)
			} catch (throwable: JSONException) {
				throwable.printStackTrace()
			}
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only request code 10, set in chooseFile, with RESULT_OK is forwarded to the selector; a
		// cancel goes straight to finish without any reply.
		if (resultCode == RESULT_OK && requestCode == 10) {
			if (data != null) {
				LogUtil.logd("[onActivityResult] data == $data")
				mFileSelector?.obtainResult(requestCode, resultCode, data)
			}
		}
		finish()
	}
	
	private fun chooseFile() {
		// The request code 10 must match the check in onActivityResult; the limits cap the count
		// at maxNumber and the combined size at 52428800 bytes, which is 50 × 1024 × 1024.
		mFileSelector = FileSelector.with(this)
			.setRequestCode(10)
			.setMultiSelect() // 使用多选
			.setMaxCount(maxNumber, "最多选${maxNumber}个文件!")
			.setAllFilesMaxSize(52428800L, "总文件大小不能超过50M！")
			.setOverLimitStrategy(mOverLimitStrategy)
			.callback(object : FileSelectCallBack {
				override fun onSuccess(results: MutableList<FileSelectResult>?) {
					LogUtil.logd("FileSelectCallBack onSuccess $results")
					// A null or empty selection is only logged, leaving the stored caller without
					// a reply.
					if (results.isNullOrEmpty()) {
						LogUtil.logd("No file selected")
						return
					}
					callBackSuccess(results)
				}
				
				override fun onError(e: Throwable?) {
					LogUtil.logd("FileSelectCallBack onError ${e?.message}")
					// The throwable's message, possibly null, is passed on as the error text.
					callBackError(e?.message)
				}
			})
			.choose()
		
	}
	
	/**
	 * Returns the destination path, or null when the Uri has no file name or the copy failed.
	 */
	fun copyToInnerStorage(uri: Uri): String? {
		val fileName = FileUtils.getFileNameFromUri(uri)
		LogUtil.logd("[copyFieUriToInnerStorage] fileName = $fileName")
		// As in MtlFileModule, only the last name segment is kept, so two picked files with the
		// same name overwrite each other in the external files directory.
		var destFile: File? = fileName?.let { File(getExternalFilesDir(null), File(it).name) }
		return if (destFile != null && copyFieUriToInnerStorage(this, uri, destFile)) destFile.path else null
	}
	
	/**
	 * Same copy as in MtlFileModule: deletes any existing destination first, logs its errors and
	 * returns false for them.
	 */
	private fun copyFieUriToInnerStorage(context: Context, fileUri: Uri, destFile: File): Boolean {
		if (destFile.isDirectory) {
			LogUtil.logd("[copyFieUriToInnerStorage] destination is a directory: ${destFile.path}")
			return false
		}
		var fos: FileOutputStream? = null
		var ins: InputStream? = null
		var copied = false
		try {
			ins = context.contentResolver.openInputStream(fileUri)
			// The old file is deleted only once the source stream has opened without throwing.
			if (destFile.exists()) {
				destFile.delete()
			}
			fos = FileOutputStream(destFile)
			val buffer = ByteArray(1024 * 4)
			var len: Int
			// Copies in 4096-byte chunks until read returns -1.
			while ((ins!!.read(buffer).also { len = it }) >= 0) {
				fos.write(buffer, 0, len)
			}
			copied = true
		} catch (e: Exception) {
			LogUtil.logd("[copyFieUriToInnerStorage] copy file uri to inner storage e = $e")
		} finally {
			// A failure while flushing, syncing or closing turns an otherwise complete copy into
			// false.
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
}
