/*
 * Possible outcomes reported by an export such as writeToPdf.
 */
package com.elrivo.rxreminder.export;

public enum ExportResult {
	None, Exported, NoDataToExport, ExportFailed, SDCardNotAvailable
}
