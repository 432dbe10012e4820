/*
 * Builds the list of plugin-registered default templates that do not yet exist in the requested
 * set and language, and adds display names and the default font for the client. Default templates
 * come from the plugin manager and are matched by extension name against the names the manager
 * already stores. Each unmatched template becomes a description tagged with the request's set and
 * language. Set and language display names fall back to a localized label for "default" or to the
 * raw key, and the font size is sent as text with a "pt" suffix.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.mailtemplates.data.LoadDefaultMailTemplatesRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadDefaultMailTemplatesResponse;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * This handler is called for loading the list of the registered default templates
 * that have no existing copy in the current set and language.
 */
public class LoadDefaultMailTemplatesHandler extends ServiceMethod<LoadDefaultMailTemplatesRequest, LoadDefaultMailTemplatesResponse> {

    @Override
    public String getMethodName() {
        return "mailtemplates.loaddefaultmailtemplates";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public LoadDefaultMailTemplatesResponse invoke(HttpServletRequest req, HttpServletResponse resp,
            LoadDefaultMailTemplatesRequest payload) throws IOException {
        ArrayList<MailTemplateDescription> defaultMailTemplatesDescription = new ArrayList<>();
        // Names already present in this set and language; any default template whose extension
        // name appears here is left out.
        ArrayList<String> existingMailTemplates = MailTemplatesManager.listTemplatesNames(payload.getSet(), payload.getLang());

        List<MailTemplate> defaultMailTemplates = ServerPluginManager.getInstance().get(MailTemplate.class);

        defaultMailTemplates.forEach(m -> {
            // The match is an exact, case-sensitive equals check done by a linear scan of the
            // list.
            if (!existingMailTemplates.contains(m.getExtensionName())) {
                MailTemplateDescription mtd = new MailTemplateDescription(m.getExtensionName());
                mtd.setDescription(m.getDescription());
                mtd.setLang(payload.getLang());
                mtd.setSet(payload.getSet());
                defaultMailTemplatesDescription.add(mtd);
            }
        });
        
        LoadDefaultMailTemplatesResponse loadDefaultMailTemplatesResponse = new LoadDefaultMailTemplatesResponse(defaultMailTemplatesDescription, payload.getSet(), payload.getLang());
        
        //SET
        if (payload.getSet().equals("default")) {
            // A set key of exactly "default" gets a localized label, and any other key is shown as
            // is.
            loadDefaultMailTemplatesResponse.setSetDisplayName(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.default"));
        } else {
            loadDefaultMailTemplatesResponse.setSetDisplayName(payload.getSet());
        }

        //LANG
        if (payload.getLang().equals("default")) {
            loadDefaultMailTemplatesResponse.setLangDisplayName(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.default"));
        } else {
            // An empty set is passed to the lookup. If no entry's key equals the requested
            // language, the raw code becomes the display name, so an unknown "xx" shows as "xx".
            List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages(Set.of());
            Optional<LocalizedKey> findFirst = additionalLanguages.stream().filter(a -> a.getKey().equals(payload.getLang())).findFirst();
            if (findFirst.isPresent()) {
                loadDefaultMailTemplatesResponse.setLangDisplayName(findFirst.get().getDisplayName());
            } else {
                loadDefaultMailTemplatesResponse.setLangDisplayName(payload.getLang());
            }
        }
        
        Font defaultFont = TicketTextFunctions.getDefaultFont();
        loadDefaultMailTemplatesResponse.setDefaultFontName(defaultFont.getFamily());
        // The size is an int from java.awt.Font, so a 12-point font is sent as the string "12pt".
        loadDefaultMailTemplatesResponse.setDefaultFontSize(defaultFont.getSize() + "pt");
        return loadDefaultMailTemplatesResponse;
    }

}
