/*
 * Value object for one permission's result: its name, whether it was granted, and whether a
 * rationale should be shown. All three fields are final, and equals and hashCode compare all
 * three, so two instances with the same values are interchangeable.
 */
package com.melsavio.grow.util.permission;

/**
 * Describe the status of individual permission
 */
public class Permission {

    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    /**
     * The rationale flag defaults to false.
     */
    public Permission(String name, boolean granted) {
        this(name, granted, false);
    }

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        if (granted != that.granted) return false;
        if (shouldShowRequestPermissionRationale != that.shouldShowRequestPermissionRationale) {
            return false;
        }
        // The name is compared last and must be non-null, since both this line and hashCode
        // dereference it.
        return name.equals(that.name);
    }

    @Override public int hashCode() {
        int result = name.hashCode();
        // Each boolean adds 1 or 0 after the multiply by 31; for example, granted=true with
        // rationale=false gives (h*31+1)*31 for name hash h.
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (shouldShowRequestPermissionRationale ? 1 : 0);
        return result;
    }

    @Override public String toString() {
        return "Permission{"
                + "name='"
                + name
                + '\''
                + ", granted="
                + granted
                + ", shouldShowRequestPermissionRationale="
                + shouldShowRequestPermissionRationale
                + '}';
    }
}
