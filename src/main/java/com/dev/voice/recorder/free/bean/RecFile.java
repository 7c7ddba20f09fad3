package com.dev.voice.recorder.free.bean;

import org.litepal.crud.DataSupport;

/**
 * One saved recording: its row in the database and its WAV file at path.
 */
public class RecFile extends DataSupport {
    private long id;
    private String name;
    /** Duration as "HH:mm:ss". */
    private String time;
    /** Start of the take as "yyyy-MM-dd_HH:mm:ss". */
    private String when;
    private String path;
    /** Size such as "0.52MB". */
    private String size;
    /** Number of the default name "<defaultFileName> #index". */
    private int index;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
