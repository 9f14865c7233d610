/*
 * Holds one queued job as read from and written to JSON: its id, agent, status, queue and channel
 * names, callbacks, timestamps, the Monitor to run and finally its Result. The JSON creator turns
 * epoch-second strings into Dates and null callbacks into empty strings, then delegates to the
 * plain constructor; dateToJobTimestamp converts a Date back the other way. Monitor and result are
 * attached afterwards through chaining setters. Identity for equals and hashCode rests on the job
 * id alone.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * These incoming JSON keys are dropped on read instead of being mapped to fields.
 */
@JsonIgnoreProperties({
        "result_channel","monitor_id","job_self","keep_error","keep_ok",
        "subscribers", "monitor_hash", "job_prev", "checkpoint_name"})
public class Job {

    @JsonProperty("job_id")
    private UUID id;
    @JsonProperty("agent_name")
    private String agentName;
    private Status status;
    @JsonProperty("t_create")
    private Date created;
    @JsonProperty("t_giveup")
    private Date giveUp;
    @JsonProperty("t_start")
    private Date started;
    @JsonProperty("t_finish")
    private Date finished;
    @JsonProperty("monitor")
    private Monitor monitor;
    @JsonProperty("result_queue")
    private String resultQueue;
    @JsonProperty("events_queue")
    private String eventsQueue;
    @JsonProperty("events_chan")
    private String eventsChannel;
    @JsonProperty("callbacks")
    private String callbacks;
    @JsonProperty("result")
    private Result result = null;
    
    public Job(UUID id, String agentName, Status status, String callbacks, Date created, Date giveUp, String resultQueue, String eventsQueue, String eventsChannel) {
        this.id = id;
        this.agentName = agentName;
        this.status = status;
        this.callbacks = callbacks;
        this.created = created;
        this.giveUp = giveUp;
        this.resultQueue = resultQueue;
        this.eventsQueue = eventsQueue;
        this.eventsChannel = eventsChannel;
    }
    
    // Parses seconds since the epoch, possibly fractional, and rounds to whole seconds before
    // scaling to milliseconds. For example, "1500000000.6" becomes 1500000001 s and then
    // 1500000001000 ms. Null gives null, and a non-numeric string throws NumberFormatException.
    private static Date jobTimestampToDate(@Nullable String timestampString) {
        if (timestampString == null) {
            return null;
        }
        
        final long miliTimestamp = (Math.round(Double.parseDouble(timestampString)) * 1000);
        return new Date(miliTimestamp);
    }

    @JsonCreator
    public Job(@JsonProperty("job_id") UUID id,
               @JsonProperty("agent_name") String agentName,
               @JsonProperty("status") Status status,
               @Nullable @JsonProperty("callbacks") String callbacks,
               @Nullable @JsonProperty("t_create") String created,
               @JsonProperty("t_giveup") String giveUp,
               @JsonProperty("result_queue") String resultQueue,
               @JsonProperty("events_queue") String eventsQueue,
               @JsonProperty("events_chan") String eventsChannel) throws IOException {
        
        // Null callbacks become an empty string. created and giveUp go through jobTimestampToDate,
        // so either may end up null.
        this(id, agentName, status, (callbacks == null) ? "" : callbacks,
             jobTimestampToDate(created), jobTimestampToDate(giveUp), resultQueue, eventsQueue, eventsChannel);
    }

    // Converts in the opposite direction to jobTimestampToDate but keeps the milliseconds:
    // 1500000000123 ms gives "1500000000.123". Locale.US fixes the decimal point regardless of the
    // default locale.
    public static String dateToJobTimestamp(Date date) {
        return String.format(Locale.US, "%.3f", date.getTime() / 1000.0);
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public String getResultQueue() {
        return resultQueue;
    }

    // The public field-wise constructor can store a null callbacks value, so the null check is
    // repeated here.
    public String getCallbacks() {
        return (callbacks == null) ? "" : callbacks;
    }

    public Job setMonitor(Monitor monitor) {
        this.monitor = monitor;
        return this;
    }
    
    public Job setCallbacks(String callbacks) {
        this.callbacks = (callbacks ==  null) ? "" : callbacks;
        return this;
    }

    public Date getStarted() {
        return started;
    }

    public void setStatus(final Status newStatus) {
        this.status = newStatus;
    }

    public Job setResult(Result result) {
        this.result = result;
        return this;
    }

    public String getJobReference() {
        // Key made of "job:" followed by the standard text form of the UUID.
        return String.format("job:%s", id.toString());
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public Result getResult() {
        return result;
    }

    public Status getStatus() {
        return status;
    }

    public String getEventsChannel() {
        return eventsChannel;
    }

    public String getEventsQueue() {
        return eventsQueue;
    }

    // Uses only the id, matching equals: the result is 89 * 5 plus the id's hash, so a null id
    // hashes to 445.
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a Job even when the ids
        // match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Job other = (Job) obj;
        return Objects.equals(this.id, other.id);
    }
    
}
