/*
 * Plain holder filled field by field after construction. Only visitCount is set by the
 * constructor, and every flag starts as Boolean.FALSE rather than null.
 */
package ch.drareren.naturalist.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A protocol's form configuration as ObservationUtils.getFieldProtocolConfig reads it: option
 * flags (false unless the protocol's JSON sets them), the fields of one step, the comment labels
 * and the visit count.
 */
public final class FormLoadResult {
    // two_panel_map: entry on the two-panel screen
    public Boolean twoPanels = Boolean.FALSE;
    // a non-empty count_types list: entry by count type
    public Boolean hasPlace = Boolean.FALSE;
    public Boolean restricted = Boolean.FALSE;
    public Boolean playback = Boolean.FALSE;
    // allow_empty_form: the form may end with a null count
    public Boolean countNull = Boolean.FALSE;
    public Boolean censusNotDone = Boolean.FALSE;
    // auto_hidden: hide all observations of the form
    public Boolean hideAll = Boolean.FALSE;
    public Boolean popupNoValue = Boolean.FALSE;
    /**
     * Raw list of the step's fields. getFieldList returns this same list, so changes made through
     * either are shared.
     */
    public List fields = new ArrayList();
    /**
     * Raw table of comment labels, empty until it is filled.
     */
    public Hashtable comments = new Hashtable();
    /**
     * Set once at construction.
     */
    public int visitCount;

    public FormLoadResult(int visitCount) {
        this.visitCount = visitCount;
    }

    public List getFieldList() {
        return fields;
    }
}
