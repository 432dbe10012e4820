package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Manage all {@link ClassificationVO} objects
 *
 */
public class ClassificationManager extends GenericFieldsManager<ClassificationVO>
{

  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static ClassificationManager manager = new ClassificationManager();

  /**
   * Get the singelton instance.
   * @return an instance of this class
   */
  public static ClassificationManager getInstance()
  {
    return manager;
  }

  private ClassificationManager()
  {
    super(ClassificationVO.class, "tblKlasse");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIcon(int id, int size) {
    // get returns null for an unknown id, and then there is no icon to resolve.
    ClassificationVO model = get(id);
    if( model == null ) {
      return null;
    }
    return resolveImageURL(model.getImageName(), size);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected @Nullable Integer getFieldTypeKeyForIcon() {
    return 3;
  }

  /**
   * Override the default remove. The classification root element should not been removed
   */
  @Override
  public ClassificationVO remove(int id) throws SQLException
  {
    // Id 0 is the root category. Removing it throws before anything reaches super.remove, so the
    // tree keeps its root.
    if (id == 0)
      throw new IllegalArgumentException("cannot delete root category");
    return super.remove(id);
  }
}
