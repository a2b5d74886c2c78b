/*
 * Gson-mapped port status record: a public id, the port name, the status text with its time as a
 * string, and a numeric update time.
 */
package ru.mibevia.parom.model.news;

import com.google.gson.annotations.SerializedName;

public class Port {

    @SerializedName("id_pub")
    public long id;

    @SerializedName("port")
    public String name;

    @SerializedName("status")
    public String status;

    @SerializedName("status_time")
    public String statusTime;

    @SerializedName("update_time")
    public long updateTime;

}
