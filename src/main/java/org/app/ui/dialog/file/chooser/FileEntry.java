package org.app.ui.dialog.file.chooser;

import java.io.File;
import java.util.Locale;

/**
 * Natural order: directories before files, then names compared case-insensitively.
 */
class FileEntry implements Comparable {

    private File file;

    public FileEntry( File file ) {
        this.file = file;
    }

    /**
     * Compare this entry to the specified entry. Directories come before
     * files; entries of the same kind are compared by name, ignoring case.
     *
     * @param entry The entry to compare with.
     * @returns -1 if this entry is less than the specified entry. 1 if this
     *          entry is greater than the specified entry. 0 if the entries are
     *          the same.
     */
    public int compareByDirectoryThenName( FileEntry entry ) {
        // Sort directories above normal files.
        if (file.isDirectory() && !entry.file.isDirectory()) {
            // The directory check comes before the name comparison, so a directory sorts first
            // whatever its name.
            return -1;
        } else if (!file.isDirectory() && entry.file.isDirectory()) {
            return 1;
        }

        // Compare by name.
        return file.getName().toLowerCase( Locale.US )
                .compareTo( entry.file.getName().toLowerCase( Locale.US ) );
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo( Object entry ) {
        // Raw Comparable. Passing anything other than a FileEntry throws ClassCastException.
        return compareByDirectoryThenName( (FileEntry)entry );
    }

}
