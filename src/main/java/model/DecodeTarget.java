/*
 * Holds a conversion target as a mutable bean filled through setters; isValidAt checks a moment
 * against the optional validity window that setValidity sets as a pair.
 */
package model;

import java.util.Date;
import java.util.Set;

/**
 * A service an ID converts for: its id, its type (1 the SDK's own link service), the decode
 * types it accepts (null: all) and the period it is valid in.
 */
public class DecodeTarget {
    private String id;
    private String sessionId;
    private int targetType;
    private Set<Integer> supportedDecodeTypes;
    private Date startDate;
    private Date endDate;
    private Date updateDate;

    public DecodeTarget() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public Set<Integer> getSupportedDecodeTypes() {
        return supportedDecodeTypes;
    }

    public void setSupportedDecodeTypes(Set<Integer> supportedDecodeTypes) {
        this.supportedDecodeTypes = supportedDecodeTypes;
    }

    /**
     * Both bounds are set at once, and passing null for either leaves that side of the window
     * open.
     */
    public void setValidity(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The start is inclusive and the end exclusive: with start 1000 ms and end 2000 ms, 1000 and
     * 1999 are valid but 2000 is not. date must be non-null whenever a bound is set.
     */
    public boolean isValidAt(Date date) {
        return (startDate == null || !date.before(startDate)) && (endDate == null || date.before(endDate));
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // Prints only the id and the type, leaving out the dates and the decode types.
        return "DecodeTarget{id=" + id + ", type=" + targetType + "}";
    }
}
