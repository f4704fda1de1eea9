/*
 * Pairs each task state with a fixed int code; getCode gives the number to store and getByCode
 * turns a stored number back into a state.
 */
package app.downloaddb;

/**
 * The states of a stored download task, kept in the database by code.
 */
public enum TaskStatus {
    WAITING(0),
    DOWNLOADING(1),
    AUDIO_DOWNLOADING(2),
    LIVE_STOPPING(3),
    WAITING_CONVERT(4),
    CONVERTING(5),
    CONVERT_FAIL(6),
    COMPLETE(7),
    DOWNLOAD_FAIL(8),
    FAIL(9);

    /**
     * Stored tasks keep only this number, so codes must stay unique and unchanged.
     */
    public final int code;

    TaskStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the ten values in order; any unknown code, e.g. 42, gives FAIL rather than null or an
     * exception.
     */
    public static TaskStatus getByCode(int code) {
        for (TaskStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return FAIL;
    }
}
