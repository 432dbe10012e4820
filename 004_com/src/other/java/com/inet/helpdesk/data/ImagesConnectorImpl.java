/*
 * Maps file names and mime types to icon file names, and turns icon paths and data-entry images
 * into URLs. The mime lookups go through the nested enum, whose constant names double as icon
 * names under "mimetypes/". Every public method then ends in resolveImageURL, which turns a
 * relative path into a URL from the client image directory, the base location or the class path.
 * getDataImage fills a Resource with the deleted, readable and writeable state of a resource,
 * customer or user group, and lets the server values connector choose the image name.
 * getDeviceTypeImage takes the image path from the device type list.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.logging.LogManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import srv.ServerUtilities;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.Usergroup;

public class ImagesConnectorImpl implements ImagesConnector {

    /**
     * Each constant's name plus ".png" is an icon file name, and its arguments are the mime types
     * that select it. Constants whose only type is an empty string can only be reached by file
     * name, because a blank mime type returns the default icon before the search.
     */
    private enum MimeTypeMapper {
        css("text/css"),
        doc("application/msword"),
        dot(""),
        file("application/x-unknown"),
        html("text/html"),
        jar(""),
        java("application/x-java-jnlp-file"),
        js("application/javascript"),
        mim("message/rfc822"),
        pdf("application/pdf"),
        php(""),
        pl(""),
        png("image/jpeg", "image/png"),
        ppt(""),
        ps("application/postscript"),
        rar(""),
        rpt(""),
        rtf(""),
        tar(""),
        tex(""),
        tgz(""),
        txt("text/plain"),
        vcf("text/x-vcard"),
        xls("application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        xml("text/xml"),
        zip("application/x-zip-compressed");

        /**
         * Maps extensions without a constant of their own to the constant whose icon they share. A
         * key put twice keeps its later value, so "ini" ends up on "txt".
         */
        private static final HashMap<String, String> EXTENSION_MAP = new HashMap<>()
        {
            private static final long serialVersionUID = 1L;
            {
                put("xlsx", "xls");
                put("csv", "xls");
                put("less", "css");
                put("docx", "doc");
                put("ods", "doc");
                put("dot", "dot");
                put("jpg", "png");
                put("gif", "png");
                put("bmp", "png");
                put("jpeg", "png");
                put("tif", "png");
                put("tiff", "png");
                put("log", "txt");
                put("ini", "conf");
                put("properties", "txt");
                put("htm", "html");
                put("gz", "rar");
                put("jnlp", "jar");
                put("conf", "txt");
                put("ini", "txt");
                put("json", "txt");
                put("msg", "mim");
                put("eml", "mim");
            }
        };

        private HashSet<String> mimetypes = new HashSet<>();

        MimeTypeMapper(String... mimetypes)
        {
            if (mimetypes != null)
            {
                for (String mimetype : mimetypes)
                {
                    this.mimetypes.add(mimetype);
                }
            }
        }

        /**
         * Returns the icon of the first constant, in declaration order, whose set holds the
         * trimmed type exactly; the match is case sensitive. For example "image/jpeg" selects png
         * and gives "png.png", while an unknown type gives the default icon.
         */
        private static String getImageByMimetype(String mimetype)
        {
            if (mimetype == null)
            {
                return DEFAULT_FILE_ICON;
            }
            mimetype = mimetype.trim();
            if (mimetype.length() == 0)
            {
                return DEFAULT_FILE_ICON;
            }

            for (MimeTypeMapper ext : values())
            {
                if (ext.mimetypes.contains(mimetype))
                {
                    return ext.name() + ".png";
                }
            }
            return DEFAULT_FILE_ICON;
        }

        /**
         * The extension is the text after the last dot, taken only when the dot is neither the
         * first nor the last character; otherwise the name counts as "file". Lowercasing is needed
         * because valueOf is case sensitive. For example "Report.XLSX" becomes "report.xlsx", its
         * extension "xlsx" maps to "xls" and the result is "xls.png". Both ".profile" and "notes."
         * give "file.png". For "data.7z" no constant exists, so valueOf throws and the default
         * icon is returned.
         */
        private static String getImageByFilename(String filename)
        {
            if (filename == null)
            {
                return DEFAULT_FILE_ICON;
            }
            filename = filename.toLowerCase().trim();
            if (filename.length() == 0)
            {
                return DEFAULT_FILE_ICON;
            }
            try
            {
                String ext = "file";
                final int index = filename.lastIndexOf('.');
                if (index > 0 && index < filename.length() - 1)
                {
                    ext = filename.substring(index + 1);
                }
                final String mappedExt = EXTENSION_MAP.get(ext);
                if (mappedExt != null)
                {
                    ext = mappedExt;
                }
                return MimeTypeMapper.valueOf(ext).name() + ".png";
            }
            catch (IllegalArgumentException e)
            {
                return DEFAULT_FILE_ICON;
            }
        }
    }

    /**
     * Fallback icon name; it is also the icon of the file constant, so it resolves under
     * "mimetypes/" like any other icon.
     */
    private static final String DEFAULT_FILE_ICON = "file.png";

    /**
     * Return an url to an image by using the extension of the file name.
     *
     * @param filename the filename including the extension
     * @return an url to an image
     */
    @Override
    public URL getMimetypeImageByFileName(String filename)
    {
        // The icon name is always prefixed with "mimetypes/", so it is looked up in that subfolder
        // of each location resolveImageURL tries.
        return resolveImageURL("mimetypes/" + MimeTypeMapper.getImageByFilename(filename));
    }

    /**
     * Return an url to an image by using the mime type.
     *
     * @param mimetype the mime type
     * @return an url to an image
     */
    @Override
    public URL getMimetypeImage(String mimetype)
    {
        return resolveImageURL("mimetypes/" + MimeTypeMapper.getImageByMimetype(mimetype));
    }

    /**
     * Return an url to an image of a resource, customer or user group
     *
     * @param typeID the type of the entry
     * @param key the key of the entry as String, a numeric key is used as id
     * @return an url to an image
     */
    @Override
    public URL getDataImage(int typeID, String key)
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerValuesConnector serverValuesConnector = serverPluginManager.getSingleInstance(ServerValuesConnector.class);

        // The entry carries the type and the key as given. A numeric key also becomes its id,
        // while a non-numeric key leaves the id as the constructor set it.
        Resource entry = new Resource(typeID, -1, null, 0, 0);
        entry.setStringKey(key);
        try
        {
            entry.setId(Integer.parseInt(key));
        }
        catch (NumberFormatException ex)
        {
            // no well known resource
        }

        // Numbers 1, 5 and 6 choose the lookups below. Any other type skips them and goes straight
        // to the image name with only type and key set.
        if (typeID == 1) // resource
        {
            srv.controller.ticket.attributes.Resource resource = ServerUtilities.getOpenOrderController()
                .getResource(entry.getId());
            if (resource == null)
            {
                return null;
            }
            entry.setDeleted(!resource.isValid());

            // Readable stays true when there is no current user account or when getResources
            // returns null. Otherwise it becomes true only if the entry id appears in the returned
            // array: id 4 with {2, 4} is readable, with {2, 3} it is not.
            boolean readable = true;
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            if (account != null)
            {
                int userIdInt = HDUsersAndGroups.getUserID(account);
                entry.setWriteable(serverValuesConnector.isResourceWritable(entry.getId(), userIdInt, 0));

                boolean isDispacher = SystemPermissionChecker.checkAccess(HdPermissions.DISPATCHER);
                int[] memberRes = ServerUtilities.getOpenOrderController().getResources(userIdInt, isDispacher);
                //memberRes is null if no resource was assinged
                if (memberRes != null)
                {
                    readable = false;
                    for (int memberRe : memberRes)
                    {
                        if (memberRe == entry.getId())
                        {
                            readable = true;
                        }
                    }
                }
            }
            entry.setReadable(readable);
        }
        else if (typeID == 5) // customer
        {
            // A missing customer or user group means no image at all, while an invalid one only
            // marks the entry deleted so the image name can reflect it.
            Customer customer = (Customer) ServerUtilities.getOpenOrderController().getAttribute(Customer.class,
                entry.getId());
            if (customer == null)
            {
                return null;
            }
            if (!customer.isValid())
            {
                entry.setDeleted(true);
            }
        }
        else if (typeID == 6) // user group
        {
            Usergroup usergroup = (Usergroup) ServerUtilities.getOpenOrderController().getAttribute(Usergroup.class,
                entry.getId());
            if (usergroup == null)
            {
                return null;
            }
            if (!usergroup.isValid())
            {
                entry.setDeleted(true);
            }
        }

        // The image name depends on the flags set above; a null or empty name yields null instead
        // of a lookup.
        String nodeImageName = serverValuesConnector.getNodeImageName(entry);
        if (nodeImageName != null && nodeImageName.length() != 0)
        {
            return resolveImageURL(nodeImageName);
        }
        return null;
    }

    /**
     * Resolve an image relative to the client image directory, the base location or the images package in the class path.
     *
     * @param relativePath the path to the image
     * @return an url to an image file or null if the file was not found
     */
    @Override
    public URL resolveImageURL(String relativePath)
    {
        // Any occurrence of ".." is refused, including inside a file name such as "a..png", so a
        // path cannot climb out of the image directories.
        if (relativePath.contains(".."))
        {
            // no traversal
            return null;
        }
        URL urlToServe = null;

        try
        {
            //use resource from client image directory
            File file;
            // The client image directory wins over the base location. If either path lookup
            // throws, the file is dropped and the class path is used instead.
            try
            {
                file = new File(AppDataLocation.getClientImageDirectoryPath().toFile(), relativePath);
                if (!file.isFile())
                {
                    //if not check base location directory
                    file = new File(AppDataLocation.getBaseLocationPath().toFile(), relativePath);
                }
            }
            catch (Exception exc)
            {
                file = null;
            }
            if (file != null && file.isFile())
            {
                // toURL can throw MalformedURLException, which is caught below; the method then
                // returns null because urlToServe is still unset.
                urlToServe = file.toURI().toURL();
            }
            else
            {
                // use resource directly from the jar
                String resPath = "com/inet/helpdesk/images/" + relativePath;
                urlToServe = getClass().getClassLoader().getResource(resPath);
                // A result ending in "/" is a directory in the class path, not an image, and
                // counts as not found.
                if (urlToServe != null && urlToServe.toString().endsWith("/"))
                {
                    urlToServe = null;
                }
                if (urlToServe == null)
                {
                    LogManager.getApplicationLogger().error("Image not found: " + relativePath);
                }
            }
        }
        catch (MalformedURLException ex)
        {
            // just return empty
        }
        return urlToServe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getDeviceTypeImage(int deviceID)
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerDataConnector serverDataConnector = serverPluginManager.getSingleInstance(ServerDataConnector.class);
        try
        {
            // The first device type whose id equals deviceID decides the result, and a null image
            // path there returns null. No match also returns null, as does a data error, which is
            // logged.
            ArrayList<DeviceType> deviceTypes = serverDataConnector.getDeviceTypes();
            for (DeviceType deviceType : deviceTypes)
            {
                if (deviceType.getGerTypeId() == deviceID)
                {
                    String image = deviceType.getImage();
                    if (image == null)
                    {
                        return null;
                    }
                    return resolveImageURL(image);
                }
            }
        }
        catch (ServerDataException sde)
        {
            HDLogger.error(sde);
        }
        return null;
    }

}
