package com.dorrobex.hwscanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.dorrobex.hwscanner.Utils.MScanUtil
import com.dorrobex.hwscanner.Utils.ModuleUtil
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

/**
 * Launches a scan through ScanUtil.startScan and passes the trimmed raw value to
 * HWScannerModule.resultContext before finishing.
 */
class ScanAgent : Activity() {

    /**
     * Results arriving with any other request code deliver nothing, but the activity still
     * finishes.
     */
    val REQUEST_CODE_SCAN_ONE: Int = 10001;

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, creatScan would read the "type" extra from the intent that first
        // started the activity.
        setIntent(intent)
        creatScan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        creatScan()
    }


    private fun creatScan() {
        val creator = HmsScanAnalyzerOptions.Creator()
        val type = intent.getStringExtra("type")
        // With no "type" extra, setHmsScanTypes is never called on the creator.
        if (type != null) {
            val filter = MScanUtil.parseType(type)
            creator.setHmsScanTypes(filter)
        }
        val options = creator.create()
        ScanUtil.startScan(this, REQUEST_CODE_SCAN_ONE, options)
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan or absent data closes the activity without calling ModuleUtil.succes.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish()
            return
        }
        if (requestCode == REQUEST_CODE_SCAN_ONE) {
            // The !! throws if the returned Intent lacks a "SCAN_RESULT" extra.
            val hmsScan = data.getParcelableExtra<Parcelable>("SCAN_RESULT")!!
            if (hmsScan is HmsScan) {
                if (hmsScan.getOriginalValue() != null) {
                        // If resultContext is null, the scanned value is dropped.
                        if (HWScannerModule.resultContext != null) {
                            val map: MutableMap<String, Any> =
                                HashMap<String, Any>()
                            map["result"] =
                                hmsScan.getOriginalValue().trim()
                            ModuleUtil.succes(
                                HWScannerModule.resultContext,
                                map,
                                true
                            )
                        }
                }
            }
        }
        // Reached on every path past the early return, including non-HmsScan results.
        finish()
    }

}
