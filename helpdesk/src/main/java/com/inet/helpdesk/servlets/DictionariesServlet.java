package com.inet.helpdesk.servlets;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Special servlet to provide the dictionary files for the client.
 */
public class DictionariesServlet extends HttpServlet implements PluginServlet
{
    private static final String[] ALLOWED_EXTENSIONS = new String[]{".cnf", ".txt", ".bin", ".properties"};
    private ConfigValue<String> CUSTOM_DICT_LOCATION = new ConfigValue<>(HDConfigKeys.CUSTOM_DICTIONARY_LOCATION);

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/dictionaries";
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "the file name comes not from the user")
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        String path = req.getPathInfo();
        File file = null;
        if (path != null)
        {
            // Paths containing "/custom/" are served from the configured custom dictionary
            // directory. The last path segment is the language, and an empty segment yields plain
            // "custom.txt".
            if (req.getPathInfo().contains("/custom/"))
            {
                String lang = req.getPathInfo().substring(req.getPathInfo().lastIndexOf('/') + 1);
                boolean firstTryDefaultLocale = false;
                if (Locale.getDefault().getLanguage().equals(lang))
                {
                    // In the case the default locale has the same language, then it is better to try the default locale first.
                    // If no dictionary exist for it, then the locale else is chosen.
                    firstTryDefaultLocale = true;
                }
                // The underscore is added only for a non-empty language, so "/custom/de" looks for
                // "custom_de.txt".
                if (lang.length() > 0)
                {
                    lang = "_" + lang;
                }
                String dictLocation = CUSTOM_DICT_LOCATION.get();
                Path appDataLocation = AppDataLocation.getBaseLocationPath();
                File dictDir = appDataLocation.resolve(dictLocation).toFile();
                // If the language equals the default locale's language, the unsuffixed
                // "custom.txt" is preferred and the language file is only the fallback.
                if(firstTryDefaultLocale)
                {
                    file = new File(dictDir, "custom.txt");
                    if(!file.exists())
                    {
                        file = new File(dictDir, "custom" + lang + ".txt");
                    }
                }
                else
                {
                    file = new File(dictDir, "custom" + lang + ".txt");
                }
                // A missing file, or one outside the directory, is answered with empty text
                // content rather than an error.
                if (!file.exists() || !isInside(dictDir, file))
                {
                    ServletUtils.sendStaticContent("text/plain", System.currentTimeMillis(), 0L, new ByteArrayInputStream(new byte[0]), req, res);
                    return;
                }
            }
            else
            {
                // Only paths ending in an allowed extension are resolved, and the first match ends
                // the loop. Otherwise file stays null.
                for (String ext : ALLOWED_EXTENSIONS)
                {
                    if (path.endsWith(ext))
                    {
                        // This is relative to the process working directory.
                        File baseDir = new File("../Client/dictionaries");
                        File candidate = new File(baseDir, path);
                        if (isInside(baseDir, candidate))
                        {
                            file = candidate;
                        }
                        break;
                    }
                }
            }
        }
        // file is still null here if there was no path, the extension was not allowed, or the
        // candidate lay outside the base directory.
        ServletUtils.sendStaticContent(file, req, res);
    }

    /**
     * Checks whether the given file lies within the given base directory.
     * @param baseDir the base directory
     * @param file the file to check
     * @return true if the file is located inside the base directory
     * @throws IOException if the canonical path cannot be determined
     */
    private static boolean isInside(File baseDir, File file) throws IOException
    {
        // Both paths are canonicalized first, so ".." segments and symbolic links are resolved
        // before comparing. Path.startsWith compares whole name elements, so "dictionaries2" is
        // not inside "dictionaries".
        Path base = baseDir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base);
    }

}
