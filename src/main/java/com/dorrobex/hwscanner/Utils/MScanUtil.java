/*
 * Turns a format name from a script call into the matching HmsScan scan-type constant, falling
 * back to every type when the name is null or not one of the thirteen listed.
 */
package com.dorrobex.hwscanner.Utils;

import com.huawei.hms.ml.scan.HmsScan;

public class MScanUtil {

    /**
     * The scan type for a format name; empty, "ALL" or a name not listed gives every type.
     */
    public static int parseType(String formatType) {
        // A switch on a null String throws NullPointerException, so null is handled before it.
        if (formatType == null) {
            return HmsScan.ALL_SCAN_TYPE;
        }
        // Matching is exact and case-sensitive, so "qr_code" falls through to the default.
        switch (formatType) {
            case "QR_CODE":
                return HmsScan.QRCODE_SCAN_TYPE;
            case "AZTEC":
                return HmsScan.AZTEC_SCAN_TYPE;
            case "DATA_MATRIX":
                return HmsScan.DATAMATRIX_SCAN_TYPE;
            case "PDF_417":
                return HmsScan.PDF417_SCAN_TYPE;
            case "CODE_39":
                return HmsScan.CODE39_SCAN_TYPE;
            case "CODE_93":
                return HmsScan.CODE93_SCAN_TYPE;
            case "CODE_128":
                return HmsScan.CODE128_SCAN_TYPE;
            case "EAN_13":
                return HmsScan.EAN13_SCAN_TYPE;
            case "EAN_8":
                return HmsScan.EAN8_SCAN_TYPE;
            // The name "ITF" selects the ITF-14 type.
            case "ITF":
                return HmsScan.ITF14_SCAN_TYPE;
            case "UPC_A":
                return HmsScan.UPCCODE_A_SCAN_TYPE;
            case "UPC_E":
                return HmsScan.UPCCODE_E_SCAN_TYPE;
            case "CODABAR":
                return HmsScan.CODABAR_SCAN_TYPE;
            default:
                return HmsScan.ALL_SCAN_TYPE;
        }
    }
}
