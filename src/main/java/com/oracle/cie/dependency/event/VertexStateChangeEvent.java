package com.oracle.cie.dependency.event;

import com.oracle.cie.dependency.VKey;

import java.util.EventObject;

/**
 * Tells a {@link VertexListener} the new state of a vertex key, its source.
 * The state that did not change is null.
 */
public class VertexStateChangeEvent extends EventObject {
    private VKey.InstalledState _installedState;
    private VKey.SelectedState _selectedState;

    public VertexStateChangeEvent(VKey source, VKey.InstalledState installedState, VKey.SelectedState selectedState) {
        super(source);
        _installedState = installedState;
        _selectedState = selectedState;
    }

    public VKey.InstalledState getInstalledState() {
        return _installedState;
    }

    public VKey.SelectedState getSelectedState() {
        return _selectedState;
    }
}
