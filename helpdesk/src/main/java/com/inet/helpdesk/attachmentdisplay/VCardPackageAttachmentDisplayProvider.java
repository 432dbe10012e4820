/*
 * Reads a stored attachment as a vCard and turns its first card into JSON for display. The stored
 * file is found through the attachment service, copied into memory and scanned byte by byte. Each
 * line splits into a property name with ";"-separated parameters before the first ":" and a value
 * after it; quoted-printable soft breaks are joined and decoded, and the value is decoded with the
 * given charset or UTF-8. Lines before BEGIN:VCARD are skipped, reading stops at END:VCARD, and
 * known properties fill a VCardData that is serialized only when a full name was found.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class VCardPackageAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "vcard";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        // Any Throwable raised while looking up or parsing the file is logged and turned into
        // null, so callers only ever see a JSON string or null.
        try {
            final AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            // The stored file is looked up by checksum and length; when no stored file matches,
            // the method falls through and returns null.
            AttachmentFileRow attachmentFile = attService.getAttachmentFile(attachment.getChecksum(), attachment.getFileLength());
            if (attachmentFile != null) {
                PersistenceEntry file = AppDataLocation.getAttachmentFile(attachmentFile.getFilePath());
                if (file.exists()) {
                    // The whole file is copied into memory first, so the persistence stream is
                    // closed again before the byte-by-byte scan starts.
                    FastByteArrayOutputStream cache = new FastByteArrayOutputStream();
                    try(InputStream input = file.getInputStream()){
                        IOFunctions.copyData(input, cache);
                    }

                    try (InputStream input = new FastByteArrayInputStream(cache.toByteArray())){
                        // streamEnded stops the outer loop, vCardStarted becomes true after
                        // BEGIN:VCARD, and inBase64Data marks that the previous property was a
                        // base64 photo whose indented continuation lines must be appended.
                        boolean streamEnded = false;
                        boolean vCardStarted = false;
                        boolean inBase64Data = false;
                        VCardData vcard = new VCardData();
                        // Maps lower-cased property names to the keys used in
                        // VCardData.properties; only these four properties are collected into
                        // lists.
                        HashMap<String, String> commandMap = new HashMap<>();
                        commandMap.put("adr", "address");
                        commandMap.put("tel", "telephone");
                        commandMap.put("email", "email");
                        commandMap.put("url", "url");
                        // Each pass handles at most one line: the inner loop reads the name part
                        // and the value, and always leaves through a break.
                        while (!streamEnded) {
                            StringBuilder commandBuffer = new StringBuilder();

                            boolean lineEnded = false;
                            // the command part ends at the first ":" or at the end of the line
                            while (true) {
                                // Bytes are cast straight to char, so the name part is not
                                // charset-decoded; only the value later is.
                                int ch = input.read();
                                if (ch == -1) {
                                    streamEnded = true;
                                } else if (ch == ':' || ch == '\n') {
                                    if (ch == '\n') {
                                        lineEnded = true;
                                    }
                                } else {
                                    commandBuffer.append((char)ch);
                                    continue;
                                }
                                // A folded base64 line starts with a space and has no ":", for
                                // example " /9j/4AAQ" followed by a newline; it is trimmed and
                                // appended to the photo. The first line without a leading space
                                // ends base64 mode.
                                if (inBase64Data && commandBuffer.length() > 0) {
                                    if (commandBuffer.charAt(0) == ' ') {
                                        if (vcard.photo != null) {
                                            vcard.photo = vcard.photo + commandBuffer.toString().trim();
                                        }
                                        break;
                                    }
                                    inBase64Data = false;
                                }
                                // A line that starts with ":" has no property name, so the rest of
                                // it is read and dropped.
                                if(commandBuffer.toString().isBlank() && !lineEnded) {
                                    do {
                                        int lineCh = input.read();
                                        if (lineCh == -1) {
                                            streamEnded = true;
                                            break;
                                        }
                                        if (lineCh == '\n') {
                                            break;
                                        }
                                    } while(true);
                                    break;
                                }

                                // A line without any ":" carries no value and is ignored, as is a
                                // blank line.
                                if (lineEnded || streamEnded) {
                                    break;
                                }

                                // For example "TEL;TYPE=WORK;VOICE" gives ["TEL", "TYPE=WORK",
                                // "VOICE"]; empty segments from ";;" are dropped.
                                List<String> commandList = Arrays.asList(commandBuffer.toString().split(";")).stream()
                                        .filter(c -> !StringFunctions.isEmpty(c))
                                        .collect(Collectors.toList());

                                // The first segment, lower-cased, is the property name ("tel").
                                // The rest become parameters with lower-cased keys and unchanged
                                // values, {"type": "WORK", "voice": ""}, and for a repeated key
                                // the first value wins.
                                String command = commandList.size() > 0 ? commandList.remove(0).toLowerCase(Locale.ROOT) : null;
                                Map<String, String> commandParameters = commandList.stream()
                                        .map(c -> c.split("="))
                                        .collect(Collectors.toMap(
                                                c -> c[0].toLowerCase(Locale.ROOT),
                                                c -> c.length > 1 ? c[1] : "",
                                                (c1, c2) -> c1)); // we keep the first one

                                // UTF-8 is used when no explicit charset is specified
                                Charset charSet = StandardCharsets.UTF_8;
                                if (commandParameters.containsKey("charset")) {
                                    try {
                                        // An unknown or malformed charset name is ignored and
                                        // UTF-8 stays in effect.
                                        charSet = Charset.forName(commandParameters.get("charset"));
                                    } catch (Throwable e) {
                                        // ignore
                                    }
                                }

                                byte[] valueBytes = null;
                                try (FastByteArrayOutputStream valueBuffer = new FastByteArrayOutputStream()) {

                                    // read value
                                    while (true) {
                                        // The value runs to the end of the line; every "\r" is
                                        // dropped, so CRLF and LF files parse alike.
                                        int valueCh = input.read();
                                        if (valueCh == -1) {
                                            streamEnded = true;
                                        } else if (valueCh == 13) {
                                            // one more \r\n special case, we just remove any \r
                                            continue;
                                        } else if (valueCh == '\n') {
                                            // Quoted-printable soft break: when the value so far
                                            // ends in "=", that "=" is removed and the next line
                                            // continues the value, dropping one leading space or
                                            // tab. For example "ABC=" followed by " DEF" gives
                                            // "ABCDEF".
                                            if (commandParameters.containsKey("quoted-printable")
                                                    || "quoted-printable".equalsIgnoreCase(commandParameters.get("encoding"))) {
                                                // we got a soft line break in qp, ignore and continue with the next
                                                byte[] byteArray = valueBuffer.toByteArray();
                                                if (byteArray.length > 0 && byteArray[byteArray.length - 1] == '=') {
                                                    valueBuffer.reset();
                                                    valueBuffer.write(byteArray, 0, byteArray.length - 1);
                                                    // also remove any remaining space start
                                                    valueCh = input.read();
                                                    if (valueCh != ' ' && valueCh != 9) {
                                                        valueBuffer.write(valueCh);
                                                    }
                                                    continue;
                                                }
                                            }
                                        } else {
                                            valueBuffer.write(valueCh);
                                            continue;
                                        }
                                        // Reached on a newline without a soft break, or at end of
                                        // stream, so valueBytes is set once the loop ends.
                                        valueBytes = valueBuffer.toByteArray();
                                        break;
                                    }
                                }
                                if (valueBytes != null && (commandParameters.containsKey("quoted-printable")
                                        || "quoted-printable".equalsIgnoreCase(commandParameters.get("encoding")))) {
                                    // Decoding turns escapes into raw bytes before the charset is
                                    // applied; for example "=C3=A4" with UTF-8 becomes "ä".
                                    InputStream inputStream = MimeUtility.decode(new ByteArrayInputStream(valueBytes), "quoted-printable");
                                    valueBytes = IOFunctions.readBytes(inputStream);
                                }
                                String value = new String(valueBytes, charSet);
                                // structured values separated by ";" are joined into a single readable string
                                if (!StringFunctions.isEmpty(value) && !"url".equals(command)) {
                                    // For example the address value ";;Main St 1;Town;;12345"
                                    // becomes "Main St 1, Town, 12345". URLs are left alone
                                    // because they may contain ";".
                                    value = Arrays.asList(value.split(";")).stream().filter(p -> !StringFunctions.isEmpty(p)).collect(Collectors.joining(", "));
                                }

                                // Until BEGIN:VCARD has been seen, every parsed property is
                                // discarded.
                                if (!vCardStarted) {
                                    if ("begin".equals(command) && "vcard".equalsIgnoreCase(value)) {
                                        vCardStarted = true;
                                    }
                                    break;
                                }

                                // END:VCARD stops reading, so any later cards in the same file are
                                // ignored.
                                if ("end".equals(command) && "vcard".equalsIgnoreCase(value)) {
                                    vCardStarted = false;
                                    streamEnded = true;
                                    break;
                                }

                                // Only bare parameter keys are checked, as in "TEL;CELL:…". The
                                // later check wins when several are present: WORK together with
                                // HOME gives "home". With none of them the type stays "".
                                String valueType = "";
                                if (commandParameters.containsKey("work")) {
                                    valueType = "work";
                                }
                                if (commandParameters.containsKey("cell")) {
                                    valueType = "mobile";
                                }
                                if (commandParameters.containsKey("fax")) {
                                    valueType = "fax";
                                }
                                if (commandParameters.containsKey("home")) {
                                    valueType = "home";
                                }
                                if (commandParameters.containsKey("pager")) {
                                    valueType = "pager";
                                }

                                // When FN, TITLE or ORG appears more than once, the last non-empty
                                // value wins.
                                if ("fn".equals(command) && !StringFunctions.isEmpty(value)) {
                                    vcard.fullname = value;
                                }
                                if ("title".equals(command) && !StringFunctions.isEmpty(value)) {
                                    vcard.title = value;
                                }
                                if ("org".equals(command) && !StringFunctions.isEmpty(value)) {
                                    vcard.organization = value;
                                }

                                if (command != null && commandMap.containsKey(command) && !StringFunctions.isEmpty(value)) {
                                    if ("url".equals(command) && !value.toLowerCase().startsWith("http://") && !value.toLowerCase().startsWith("https://")) {
                                        value = "http://" + value; // assume http when no scheme is given
                                    }
                                    // Lists are created on first use under the mapped key, for
                                    // example "tel" goes under "telephone", and keep the order of
                                    // the lines in the file.
                                    List<LocalizedKey> list = vcard.properties.get(commandMap.get(command));
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        vcard.properties.put(commandMap.get(command), list);
                                    }
                                    list.add(new LocalizedKey(valueType, value));
                                }

                                if ("photo".equals(command) || "x-ms-cardpicture".equals(command)) {
                                    // The type defaults to image/jpg; TYPE=PNG gives "image/png",
                                    // and MEDIATYPE overrides both because it is checked last.
                                    String type = "image/jpg";
                                    // image/xxxx
                                    String cmdType = commandParameters.get("type");
                                    if (!StringFunctions.isEmpty(cmdType)) {
                                        type = "image/" + cmdType.toLowerCase(Locale.ROOT);
                                    }
                                    // or media
                                    String cmdMediaType = commandParameters.get("mediatype");
                                    if (!StringFunctions.isEmpty(cmdMediaType)) {
                                        type = cmdMediaType;
                                    }

                                    String encoding = commandParameters.get("encoding");
                                    // A base64 photo becomes a data URL, and inBase64Data lets the
                                    // following indented lines extend it. Any other non-empty
                                    // value is stored from the raw bytes, without the comma
                                    // joining applied to other values.
                                    if ("base64".equalsIgnoreCase(encoding) || "b".equalsIgnoreCase(encoding)) {
                                        inBase64Data = true;
                                        vcard.photo = "data:" + type + ";base64," + new String(valueBytes, charSet).trim();
                                    } else if (!StringFunctions.isEmpty(value)) {
                                        vcard.photo = new String(valueBytes, charSet);
                                    }
                                }

                                break;
                            }
                        }
                        // A card without a usable FN yields null, just like a missing file.
                        if(!StringFunctions.isEmpty(vcard.fullname)){
                           return new Json().toJson(vcard);
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Throwable t) {
            LogManager.getApplicationLogger().error(t);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // Matches the vCard MIME types exactly or followed by parameters such as ";
        // charset=utf-8"; otherwise falls back to a ".vcf" file name, ignoring case.
        if (mimeType != null) {
            if (mimeType.equals("text/x-vcard") || mimeType.startsWith("text/x-vcard;")
                    || mimeType.equals("text/vcard") || mimeType.startsWith("text/vcard;")) {
                return true;
            }
        }
        String fileName = attachment.getFileName();
        if(fileName!=null) {
            String fileNameLowerCase = fileName.toLowerCase();
            if (fileNameLowerCase.endsWith(".vcf")) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJsonSerializedSource() {
        // getSourceOrContent here returns the JSON text built by Json.toJson, not a path.
        return true;
    }

    @JsonData
    public final static class VCardData {
        private String photo;
        private String fullname;
        private String title;
        private String organization;
        private HashMap<String, List<LocalizedKey>> properties = new HashMap<>();

        private VCardData() {
        }

    }

}
