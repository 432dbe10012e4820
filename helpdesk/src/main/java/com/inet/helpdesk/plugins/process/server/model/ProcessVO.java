package com.inet.helpdesk.plugins.process.server.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Database entity for process.
 */
@JsonData
public class ProcessVO extends FieldVO implements Deletable {

  private String Name;
  private String Data;
  private boolean geloescht;

  // Only for json
  private ProcessVO() {
    super();
  }

  /**
   * Create a process with an id, name, data and deleted state.
   * @param id the of the stored process.
   * @param name the name of the process.
   * @param data the json data of the process.
   * @param geloescht {@code true} if the process is deleted.
   */
  public ProcessVO(int id, String name, String data, boolean geloescht) {
    super(id);
    this.Name = name;
    this.Data = data;
    this.geloescht = geloescht;
  }

  @Override
  public String getDisplayValue() {
    // The name is the display value and may be null.
    return Name;
  }

  @Override
  public boolean isDeleted() {
    return geloescht;
  }

  /**
   * Get the json data of the process.
   * @return the data.
   */
  public String getData() {
    return Data;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (Data == null ? 0 : Data.hashCode());
    result = prime * result + (Name == null ? 0 : Name.hashCode());
    // These are the values of Boolean.hashCode for true and false.
    result = prime * result + (geloescht ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // This also covers null, which is never equal. Equal objects share id, name, data and deleted
    // flag, which all feed hashCode.
    if (!(obj instanceof ProcessVO)) {
      return false;
    }
    ProcessVO other = (ProcessVO)obj;
    return getId() == other.getId()
        && geloescht == other.geloescht
        && Objects.equals(Name, other.Name)
        && Objects.equals(Data, other.Data);
  }

}
