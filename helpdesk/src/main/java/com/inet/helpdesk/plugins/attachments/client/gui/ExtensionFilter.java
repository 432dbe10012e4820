/*
 * A file chooser filter that keeps directories visible, so the user can still navigate. It accepts
 * files whose lowercased name ends with one of the given suffixes.
 */
package com.inet.helpdesk.plugins.attachments.client.gui;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter
{

  private ArrayList<String> extensions;

  public ExtensionFilter( ArrayList<String> extensions )
  {

    this.extensions = extensions;

  }

  public boolean accept( File f )
  {
    String fileName = f.getName().toLowerCase();

    if( f.isDirectory() )
    {
      return true;
    }

    // A name without any dot passes only when the list contains an empty string entry.
    if( fileName.indexOf( '.' ) == -1 )
    {
      return extensions.indexOf( "" ) > -1;
    }

    for( int i = 0; i < extensions.size(); i++ )
    {
      // Only the file name is lowercased, so list entries must be lowercase to match.
      if( fileName.endsWith( extensions.get( i ) ) )
        return true;
    }

    return false;
  }

  public String getDescription()
  {

    return "Extension Filter";
  }

}
