/*
 * Stores and reads objects as files in the directory archiveName under archivePath, which is
 * created when the archive is constructed. A caller-supplied ObjectMapper turns each object into a
 * Map written with Java serialization and rebuilds the object from the map read back. Reads return
 * null on any exception, and writes only log a debug message on failure.
 */
package io.rollout.io;

import io.rollout.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class ObjectsArchive {

    private String archivePath;
    private String archiveName;

    public ObjectsArchive(String name, String archivePath) {
        this.archivePath = archivePath;
        this.archiveName = name;

        // mkdirs also creates missing parents; its result is ignored, so a failure shows up only
        // later, when files are opened.
        File archiveDir = new File(this.archivePath, this.archiveName);
        if (!archiveDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            archiveDir.mkdirs();
        }
    }

    public String archivedPath(String filename) {
        return archivedFile(filename).getAbsolutePath();
    }

    public File archivedFile(String filename) {
        return new File(new File(this.archivePath, this.archiveName).getAbsolutePath(), filename);
    }

    /**
     * Returns null when the file is missing or unreadable, when the stored object is not a Map, or
     * when fromMap throws, because every exception is caught; fromMap is only called with a map
     * that was read successfully.
     */
    public <E> E unarchiveObject(ObjectMapper<E> objectsMapper, String filename) {

        E object = null;
        synchronized (filename) {

            FileInputStream fis = null;
            ObjectInputStream in = null;

            try {
                fis = new FileInputStream(archivedPath(filename));
                in = new ObjectInputStream(fis);

                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) in.readObject();
                object = objectsMapper.fromMap(map);
            } catch (Exception e) {
                // No archived object could be read; null is returned
            } finally {
                // The object stream is closed before the file stream it wraps; close failures are
                // logged as warnings and do not change the returned value.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Logging.getLogger().warn("failed to close input stream", ex);
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        Logging.getLogger().warn("failed to close input stream", ex);
                    }
                }
            }


        }

        return object;
    }

    /**
     * Overwrites any existing file with the serialized map; errors from opening, mapping or
     * writing are logged at debug level and not rethrown, so the caller cannot tell whether the
     * write happened.
     */
    public <E> void archiveObject(E object, ObjectMapper<E> objectsMapper, String filename) {
        synchronized (filename) {
            FileOutputStream fos = null;
            ObjectOutputStream out = null;
            try {
                fos = new FileOutputStream(archivedPath(filename));
                out = new ObjectOutputStream(fos);
                out.writeObject(objectsMapper.toMap(object));
            } catch (Exception ex) {
                Logging.getLogger().debug("error while archiving object", ex);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        Logging.getLogger().warn("failed to close input stream", ex);
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        Logging.getLogger().warn("failed to close input stream", ex);
                    }
                }
            }
        }
    }

    public void removeArchivedObject(String filename) {
        synchronized (filename) {
            File file = archivedFile(filename);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Converts between a value and the Map form the archive persists; the map's values must be
     * serializable for writeObject to succeed.
     */
    public interface ObjectMapper<E> {
        Map<String, Object> toMap(E object);
        E fromMap(Map<String, Object> map);
    }

}
