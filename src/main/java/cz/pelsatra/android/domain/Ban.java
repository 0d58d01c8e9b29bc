/*
 * Holds a ban's type, reason and duration Date. All three are set only in the constructor and read
 * through getters.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.Date;

public class Ban implements Serializable {

    private static final long serialVersionUID = 1845951210695072358L;

    private String type;
	private String reason;
	private Date duration;

    public Ban(String type, String reason, Date duration) {
        this.type = type;
        this.reason = reason;
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public String getReason() {
		return reason;
	}

	public Date getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Ban{");
		// The text form lists the reason and duration only. The type is left out.
		sb.append("reason='").append(reason).append('\'');
		sb.append(", duration=").append(duration);
		sb.append('}');
		return sb.toString();
	}
}
