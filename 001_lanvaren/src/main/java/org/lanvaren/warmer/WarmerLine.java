package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One line of a list, with its 1-based line number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerLine {

    private long lineNo;
    private String text;

    /**
     * Jackson uses the no-arg constructor and setters to build this from JSON.
     */
    public WarmerLine() {
    }

    public WarmerLine(long lineNo, String text) {
        this.lineNo = lineNo;
        this.text = text;
    }

    public long getLineNo() {
        return lineNo;
    }

    public void setLineNo(long lineNo) {
        this.lineNo = lineNo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
