/*
 * Answers the "loadrepotree" packet by walking the active report repository from its root and
 * returning a ReportTreeData of nested ReportDir and ReportFile entries. handle creates the root
 * entry, names it through setFolderNameAndDescription, then traverseDir recurses depth-first,
 * skipping virtual or hidden folders and dropping any folder with no executable .xml or .rpt
 * report beneath it. Each kept report becomes a ReportFile through getReportFile, which loads it
 * into a reporting Engine to read a translated title and description. The language for all titles
 * comes from the client locale bound to the request thread.
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.model.reporttree.ReportDir;
import com.inet.helpdesk.shared.model.reporttree.ReportFile;
import com.inet.helpdesk.shared.model.reporttree.ReportTreeData;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * This packet returns a tree of folders and files starting with the root folder 'reports'
 */
public class LoadRepoTreeHandler extends AbstractPacketHandler<Void, ReportTreeData> {

    /**
     * Names of folders that are never listed, stored lower-cased so that the lookup with
     * sub.getName().toLowerCase() ignores case; e.g. a folder "Users" or "_HIDDEN" is skipped at
     * any depth, together with everything inside it.
     */
    private static final List<String> HIDDEN_FOLDERS = new ArrayList<String>() {
        {
            add("reportDataSources".toLowerCase());
            add("_hidden".toLowerCase());
            add("users".toLowerCase());
            add("New Reports".toLowerCase());
            add("adhoc_templates".toLowerCase());
        }
    };

    @Override
    public String getCommand() {
        return "loadrepotree";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportTreeData handle( HttpServletRequest request, Void input ) {
        Locale locale = ClientLocale.getThreadLocale();

        ReportTreeData result = new ReportTreeData("reports");
        RepositoryManager manager = RepositoryManager.getInstance();
        Repository repo = manager.getActiveRepository();
        // With no active repository, the result is returned without any folders or files added.
        if (repo != null) {
            setFolderNameAndDescription(repo.getRoot(), result, locale);
            traverseDir(repo.getRoot(), result, locale);
        }
        return result;
    }

    /**
     * Adds the kept subfolders and report files of folder to result and returns true if folder or
     * any of its descendants holds at least one executable report; the caller uses this flag to
     * drop empty branches, so recursion depth equals folder depth.
     */
    private boolean traverseDir( CCFolder folder, ReportDir result, Locale locale ) {
        boolean hasExecutableFiles = false;
        // Add the subfolders first and sort every subfolder after it's traversed
        for (CCFolder sub : folder.getFolders()) {
            if (sub instanceof VirtualFolder
                    || HIDDEN_FOLDERS.contains(sub.getName().toLowerCase())) {
                continue;
            }
            ReportDir newDir = new ReportDir(sub.getName());
            setFolderNameAndDescription(sub, newDir, locale);
            // The subtree is built before deciding whether to attach it, so a folder whose only
            // content is hidden folders or non-report resources is discarded along with all of its
            // descendants.
            boolean subHasExecutableFiles = traverseDir(sub, newDir, locale);
            if (subHasExecutableFiles) {
                result.getDirs().add(newDir);
                hasExecutableFiles = true;
            }
        }

        for (CCResource res : folder.getResources()) {
            // The suffix check is case-sensitive and also needs isExecutable; e.g. "a.RPT" or a
            // non-executable "b.rpt" is not listed and does not keep its folder in the tree.
            if ((res.getName().endsWith(".xml")
                    || res.getName().endsWith(".rpt"))
                    && res.isExecutable()) {
                hasExecutableFiles = true;
                result.getFiles().add(getReportFile(res, locale));
            }
        }
        // Sorting happens after setFolderNameAndDescription has run on each child, so order
        // follows the possibly translated title, ignoring case, not the repository name.
        Collections.sort(result.getDirs(), new Comparator<ReportDir>() {

            @Override
            public int compare( ReportDir o1, ReportDir o2 ) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        Collections.sort(result.getFiles(), new Comparator<ReportFile>() {

            @Override
            public int compare( ReportFile o1, ReportFile o2 ) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return hasExecutableFiles;
    }

    /**
     * Creates a ReportFile from a CCResource
     * @param subFile the reportfile
     * @param locale the locale used for the title and description translations
     * @return the report file with title, repository path and description
     */
    private ReportFile getReportFile( CCResource subFile, Locale locale ) {
        // Title and description start as the resource name and stay that way if the Engine cannot
        // read the report.
        String title = subFile.getName();
        String description = title;
        String singleEncodedReportPath;
        String doubleEncodedReportPath;
        try {
            // replace "+" cause it's wrong decoded by engine. They expect '%20' instead.
            singleEncodedReportPath = URLEncoder.encode(subFile.getRelativePath(), "UTF-8").replace("+", "%20");
            // The second encoding turns each "%" into "%25", e.g. "a%20b.rpt" into
            // "repo:a%2520b.rpt"; this doubly encoded form is what the ReportFile carries, while
            // the singly encoded form feeds the local Engine URL.
            doubleEncodedReportPath = "repo:" + URLEncoder.encode(singleEncodedReportPath, "UTF-8");
            singleEncodedReportPath = "repo:" + singleEncodedReportPath;
        } catch (UnsupportedEncodingException e) {
            // this should never happen
            singleEncodedReportPath = doubleEncodedReportPath = "repo:" + subFile.getRelativePath();
        }

        try {
            // The Engine is used here only to read the report's summary info and translations.
            Engine engine = new Engine("bmp");
            engine.setReportFile(new URL(singleEncodedReportPath));
            // Translations are looked up by language alone, dropping the country, e.g. de_AT uses
            // de; a missing set becomes empty Properties so every lookup falls back to the
            // untranslated text.
            Properties translations = engine.getTranslations().getTranslation(new Locale(locale.getLanguage()));
            if (translations == null) {
                translations = new Properties();
            }
            String reportTitle = engine.getSummaryInfo().getReportTitle();
            if (reportTitle != null && !reportTitle.isEmpty()) {
                // The report title itself is the translation key; without a matching entry it is
                // shown unchanged.
                title = translations.getProperty(reportTitle, reportTitle);
            }
            String comments = engine.getSummaryInfo().getComments();
            if (comments != null) {
                description = translations.getProperty(comments, engine.getSummaryInfo().getComments());
            }
        } catch (ReportException e) {
            // Error code 1502 is not logged; for it and for any other ReportException, title and
            // description keep whatever values they had when the exception was thrown.
            if (e.getErrorCode() != 1502) {
                HDLogger.error(e);
            } // if not found then use the title instead
        } catch (MalformedURLException e) {
            // this should never happen
            HDLogger.error(e);
        }

        // An empty description, e.g. a report whose comments are "", is replaced by a placeholder
        // naming the resource.
        if (description != null && description.isEmpty()) {
            description = "no description for report '" + subFile.getName() + "'";
        }

        return new ReportFile(title, doubleEncodedReportPath, description);
    }

    /**
     * Sets the translated title and description of the directory from the folder's ".directoryName" resource,
     * falling back to English.
     * @param folder the repository folder
     * @param dir the directory to update
     * @param locale the locale of the client
     */
    private void setFolderNameAndDescription( CCFolder folder, ReportDir dir, Locale locale ) {
        // The .directoryName resource is read inside a privileged UserAccountScope, which
        // try-with-resources closes on exit, including on exceptions.
        try (UserAccountScope privileged = UserAccountScope.createPrivileged()) {
            CCResource bundle = folder.getResource(".directoryName");
            if (bundle != null) {
                Properties props = new Properties();
                try (InputStream dataStream = bundle.getDataStream(true)) {
                    props.load(dataStream);
                    // Keys are lower-case language codes such as "de" and "de.description"; a
                    // missing entry falls back to "en" or "en.description", and if that is missing
                    // too, the title or description is left as it was.
                    String trans = props.getProperty(locale.getLanguage().toLowerCase());
                    if (trans != null) {
                        dir.setTitle(trans);
                    } else {
                        trans = props.getProperty("en");
                        if (trans != null) {
                            dir.setTitle(trans);
                        }
                    }
                    trans = props.getProperty(locale.getLanguage().toLowerCase() + ".description");
                    if (trans != null) {
                        dir.setDescription(trans);
                    } else {
                        trans = props.getProperty("en.description");
                        if (trans != null) {
                            dir.setDescription(trans);
                        }
                    }
                } catch (IOException ex) {
                    HDLogger.error(ex);
                }
            }
        }
    }

}
