/*
 * Lets a host activity pass a picked patient's id to a report fragment.
 */
package com.elrivo.rxreminder.report;

public interface PatientSelectionChangedCallback {
    void patientChanged(long patientId);
}
