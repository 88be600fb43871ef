/*
 * Holds this destination's navigation argument "selected_paths", a required non-null String, in a
 * private map, and moves it to and from a Bundle. fromBundle throws IllegalArgumentException when
 * the key is missing or its value is null. The Builder constructor and setter taking a String
 * reject null the same way. The Builder either copies an existing instance or starts from a path
 * string, and build wraps its map in a new instance. Equality and hash code depend only on that
 * one value.
 */
package com.fenmeza.shareit.ui.main.selection_to_send;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SelectionFragmentArgs implements NavArgs {
    /**
     * A raw map keyed by argument name; "selected_paths" is the only key this class reads or
     * writes.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private SelectionFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    private SelectionFragmentArgs(HashMap argumentsMap) {
        // putAll copies the entries, so later Builder changes do not reach an instance already
        // built.
        this.arguments.putAll(argumentsMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static SelectionFragmentArgs fromBundle(@NonNull Bundle bundle) {
        SelectionFragmentArgs __result = new SelectionFragmentArgs();
        // The class loader is set on the bundle before any value is read.
        bundle.setClassLoader(SelectionFragmentArgs.class.getClassLoader());
        // A missing key and a null value fail with different messages.
        if (bundle.containsKey("selected_paths")) {
            String selectedPaths;
            selectedPaths = bundle.getString("selected_paths");
            if (selectedPaths == null) {
                throw new IllegalArgumentException("Argument \"selected_paths\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("selected_paths", selectedPaths);
        } else {
            throw new IllegalArgumentException("Required argument \"selected_paths\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSelectedPaths() {
        return (String) arguments.get("selected_paths");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // The key is copied only when present.
        if (arguments.containsKey("selected_paths")) {
            String selectedPaths = (String) arguments.get("selected_paths");
            __result.putString("selected_paths", selectedPaths);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SelectionFragmentArgs that = (SelectionFragmentArgs) object;
        // Two instances are unequal if only one holds the key; otherwise the values are compared
        // with a null-safe equals.
        if (arguments.containsKey("selected_paths") != that.arguments.containsKey("selected_paths")) {
            return false;
        }
        if (getSelectedPaths() != null ? !getSelectedPaths().equals(that.getSelectedPaths()) : that.getSelectedPaths() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Starts from 1 and adds the value's hash, so a path hashing to h gives 31 + h, and a null
        // value gives 31.
        result = 31 * result + (getSelectedPaths() != null ? getSelectedPaths().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SelectionFragmentArgs{"
                + "selectedPaths=" + getSelectedPaths()
                + "}";
    }

    public static class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(@NonNull SelectionFragmentArgs original) {
            // Copies the original's entries, so editing the Builder leaves the original unchanged.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull String selectedPaths) {
            // @NonNull is only an annotation, so the null check is made at runtime.
            if (selectedPaths == null) {
                throw new IllegalArgumentException("Argument \"selected_paths\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("selected_paths", selectedPaths);
        }

        @NonNull
        public SelectionFragmentArgs build() {
            SelectionFragmentArgs result = new SelectionFragmentArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setSelectedPaths(@NonNull String selectedPaths) {
            if (selectedPaths == null) {
                throw new IllegalArgumentException("Argument \"selected_paths\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("selected_paths", selectedPaths);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getSelectedPaths() {
            return (String) arguments.get("selected_paths");
        }
    }
}
