/*
 * Helper routines for the process client: they turn data-provider records into ActionVO and
 * ResourceVO lists, look up icons, convert process identifiers to GUIDs and supply comparators and
 * a self-sorting list model. getAllActions keeps only valid actions whose id maps to a use type
 * and derives the main, end and link flags. getResources gathers the static resource tree first
 * and then the sorted resources of every CustomResourceExtension. The action comparator is a
 * lazily built static, so its ordering comes from the data provider passed on the first call.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.provider.CustomResourceProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.ResourceVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Util - Klasse für diverse Funktionen
 */

public class ProcessUtils
{
    private static Logger logger = Logger.getLogger(ProcessUtils.class.getName());
    /**
     * Takes three arguments in order: the action name, the id as text and a free suffix such as a
     * rejection reason or the derived flags.
     */
    private static final String ACTION_LOG_FORMAT = "[ProcessUtils] action: name='%s' id=%s %s";

    /**
     * Light red colour with RGB components 255, 179, 179.
     */
    public static final Color INVALID_COLOR = new Color(255, 179, 179);
    
    /**
     * Cached by getActionComparator on its first call and shared from then on.
     */
    private static Comparator<ActionVO> actionComparator = null;
    
    /**
     * Methode um Icons zu bekommen Name angegen und es wird ein Icon zurückgegeben
     * 
     * @param name Der Name vom Icon mit Endung
     * @return Das ImageIcon oder null wenn es dieses Icon nicht gibt
     */
    public static ImageIcon getImageIcon(String name)
    {
        // The path has no leading slash, so it resolves against this class's package, i.e.
        // com/inet/helpdesk/plugins/process/client/images/<name>.
        URL url = ProcessUtils.class.getResource("images/"+name);
        return url == null ? null : new ImageIcon(url);
    }
    
    /**
     * Gibt die Aktionsgrafik zurück
     * 
     * @param actionVO die Aktion
     * @param configurationProvider liefert die Grafik zum Bildnamen
     * @return die Grafik oder null, wenn keine Aktion angegeben ist
     */
    public static ImageIcon getActionIcon(ActionVO actionVO, HelpdeskConfigurationProvider configurationProvider)
    {
        // Only a null action yields null here; for a non-null action the result is whatever the
        // configuration provider returns for its image name.
        if (actionVO != null)
        {
            String name = actionVO.getImageName();
            return configurationProvider.getImage(name);
        }
        return null;
    }
    
    /**
     * Converts the given object to a GUID
     * @param tmpProcId the value that should be converted to a {@link GUID}
     * @return the <code>tmpProcId</code> as a GUID
     */
    static GUID convertToGUID(Object tmpProcId)
    {
        GUID allTicketsProcessId = null;
        if (tmpProcId != null)
        {
            // Checked in this order: a GUID is returned as is, a ProcessDataVO gives its id, a
            // DataObject is parsed from its value string, and any other object, e.g. a String, is
            // parsed from toString(), so a malformed value fails inside GUID.valueOf.
            allTicketsProcessId =  tmpProcId instanceof GUID ? (GUID)tmpProcId : 
                                        tmpProcId instanceof ProcessDataVO ? ((ProcessDataVO)tmpProcId).getId() :
                                            tmpProcId instanceof DataObject ? GUID.valueOf(((DataObject)tmpProcId).getValueString()) : 
                                                GUID.valueOf(tmpProcId.toString());
        }
        return allTicketsProcessId;
    }
    
    /**
     * Methode um alle Aktionen zu bekommen
     * 
     * @return Alle Aktionen
     */
    public static List<ActionVO> getAllActions(HelpdeskDataProvider dataProvider)
    {
        // The result is never null; a null action list from the provider gives an empty list.
        List<ActionVO> result = new ArrayList<ActionVO>();
        List<ActionModel> actionList = dataProvider.getAllActions();
        if (actionList != null)
        {
            for (ActionModel action: actionList)
            {
                
                int id = action.getActionId();
                String name = action.getName();
                
                //Ungültige Aktionen herausfiltern
                if (!action.isValid())
                {
                    logger.fine(String.format(ACTION_LOG_FORMAT, name, String.valueOf(id), "- is not valid"));
                    continue;
                }
                
                // Aktion herausfiltern, welche nicht als normale oder main Aktion anwendbar sind
                Boolean useType = getDefaultUseTypeFor(id);
                // Actions for which getDefaultUseTypeFor returns null are dropped entirely,
                // whereas false keeps them as non-main actions.
                if (useType == null)
                {
                    logger.fine(String.format(ACTION_LOG_FORMAT, name, String.valueOf(id), "- is not main or common action"));
                    continue;
                }
                                
                ActionVO vo = new ActionVO();
                vo.setId(id);
                vo.setName(name);
                vo.setImageName(action.getImageName());
                boolean mainAction = useType;
                // An action counts as an end action when its resulting status is a finished
                // status; such actions are never link actions.
                boolean endAction = action.getResultingStatus().isFinishedStatus();
                // Link actions must also be non-internal and must not lead to the status with id
                // 150.
                boolean linkAction = !endAction && !action.isIntern() && action.getResultingStatus().getStatusId() != 150; 
                vo.setMainAction(mainAction);
                vo.setEndAction(endAction);
                vo.setLinkAction(linkAction);
                // The default flag is logged as the ActionVO holds it; this method never sets it.
                logger.fine(String.format(ACTION_LOG_FORMAT, vo.getName(), String.valueOf(vo.getId()),  "img=" + vo.getImageName() + " main=" + vo.isMainAction() + " end=" + vo.isEndAction() + " link=" + vo.isLinkAction() + " default=" + vo.isDefault()));
                result.add(vo);
            }
        }
        return result;
    }
    
    /**
     * Methode um anhand der ID der Aktion einen Default Wert zurückzugeben
     * 
     * @param actId die ID der Aktion
     * @return boolean-Wert oder null, wenn z.B. Support-Zusatz-Aktion
     */
    private static Boolean getDefaultUseTypeFor(int actId)
    {
        // Three outcomes: true marks a main action, false a normal one, and null an action to be
        // skipped. For example, id 12 gives true, id 2 gives true, id 5 gives null, and ids 3, 9
        // and 10 give false because they are neither above 10 nor listed.
        if (actId > 10)
        {
            return true;
        }
        else
        {
            switch (actId)
            {
                case 1:
                case 2:
                case 8:
                case -7: return true; 
                case -31:
                case -30:
                case -29:
                case -28:
                case -27:
                case -26:
                case -25:
                case -24:
                case -23:
                case -22:
                case -21:
                case -20:
                case -19:
                case -18:
                case -16:
                case -14:
                case -13:
                case -12:
                case -11:
                case -10:
                case -9:
                case -8:
                case -6:
                case -5:
                case -4:
                case -2:
                case -1:
                case 4:
                case 5:
                case 6:
                case 7:
                return null; //Aktion nur für Unterstützung
                default:return false;
            }
        }
    }
   
    /**
     * Alle Ressourcen aus Ticketsystem& Ressourcen anhand pluginID bekommen 
     * 
     * @return die statischen Ressourcen, gefolgt von den sortierten dynamischen Ressourcen
     */
    public static List<ResourceVO> getResources(HelpdeskDataProvider dataProvider, PluginManager pluginManager)
    {
        List<ResourceVO> list = new ArrayList<ResourceVO>();
        // The tree root is not a resource itself; only its descendants are converted.
        DefaultMutableTreeNode root = dataProvider.getResourcesNodes();

        @SuppressWarnings("rawtypes")
        Enumeration elements = root.breadthFirstEnumeration();
        // Skips the root, which the breadth-first enumeration always returns first.
        elements.nextElement();
        while (elements.hasMoreElements())
        {
            // Nodes are visited level by level, so static resources keep the tree's breadth-first
            // order; a user object that is not a Resource makes this cast throw, and that
            // exception is not caught below.
            Resource r = (Resource)((DefaultMutableTreeNode)elements.nextElement()).getUserObject();
            // Nodes without a user object are skipped.
            if (r == null)
            {
                continue;
            }
            ResourceVO vo = new ResourceVO();
            vo.setId(r.getResourceId());
            vo.setName(r.getName());
            list.add(vo);
            logger.fine(String.format("[ProcessUtils] Resource: name='%s' id=%s pluginID=%s", vo.getName(), String.valueOf(vo.getId()), String.valueOf(vo.getSourcePluginID())));
        }

        try
        {
            List<ResourceVO> dynamicResourceList = new ArrayList<ResourceVO>();
            // Keyed by plugin id, so a second extension from the same plugin replaces the provider
            // created for the first.
            Map<String, CustomResourceProvider> processDBIList = new HashMap<String, CustomResourceProvider>();
            List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint(CustomResourceExtension.class);
            for (CustomResourceExtension extension : extensions)
            {
                String extensionClass = extension.getClassToInstanciate();
                String pluginID = pluginManager.getPluginIDForExtension(extension);
                processDBIList.put(pluginID, (CustomResourceProvider)pluginManager.createInjectingFactory().createAndInjectInstance(extensionClass));
            }

            for (Map.Entry<String, CustomResourceProvider> resExtension : processDBIList.entrySet())
            {
                DataObjectDescription[] idNamePairs = resExtension.getValue().getIdNamePairs();
                for (DataObjectDescription desc : idNamePairs)
                {
                    ResourceVO vo = new ResourceVO();
                    vo.setId(desc.getKeyValue());
                    vo.setName(desc.getValueString());
                    vo.setSourcePluginID(resExtension.getKey());
                    dynamicResourceList.add(vo);

                    logger.fine(String.format("[ProcessUtils] Resource(Dynamic): name='%s' id=%s pluginID=%s", vo.getName(), String.valueOf(vo.getId()), String.valueOf(vo.getSourcePluginID())));
                }
            }

            // Only the dynamic resources are sorted, by their toString() text and the data
            // provider's string comparator; the static ones stay ahead of them in tree order.
            final Comparator<String> stringComparator = dataProvider.getStringComparator();

            Collections.sort(dynamicResourceList, new Comparator<ResourceVO>() 
            {
                @Override
                public int compare(ResourceVO r1, ResourceVO r2)
                {
                    return stringComparator.compare(r1.toString(), r2.toString());
                }
            });
            
            list.addAll(dynamicResourceList);
        }
        catch (Exception ex)
        {
            // Any failure in the dynamic part drops all dynamic resources, but the static
            // resources collected above are still returned.
            logger.log(Level.SEVERE, "Exception occured by dynamic resources: " + ex.getMessage());
        }
        return list;
    }
    
    public static void printStackTrace(Throwable th)
    {
        Logging.getStatic().error(th, "Prozess");
    }
    
    /**
     * Only addElement keeps the list ordered; the other inherited insertion methods of
     * DefaultListModel place elements where they are told.
     */
    public static class SortedListModel<T> extends DefaultListModel
    {
        private Comparator<T> comp;

        public SortedListModel(Comparator<T> comp)
        {
            this.comp = comp;
        }

        @Override
        public void addElement(Object o)
        {
            int i;
            // Linear scan for the first element that the new one is not greater than. For example,
            // adding 3 to [1, 3, 5] stops at index 1 because compare(3, 3) is 0, giving [1, 3, 3,
            // 5] with the new element before the existing equal one.
            for (i = 0; i < getSize() && comp.compare((T)o, (T)getElementAt(i)) > 0; i++);
            insertElementAt((T)o, i);
        }
    }

    public static Comparator<ActionVO> getActionComparator(HelpdeskDataProvider dataProvider)
    {
        // Built once; later calls return the same instance whatever dataProvider they pass.
        if (actionComparator == null)
            actionComparator = new Comparator<ActionVO>() {
            
                // Captured when the comparator is created, so all comparisons use the ordering of
                // the first caller's data provider.
                Comparator<Integer> aComp = dataProvider.getActionComparator();
                
                public int compare(ActionVO o1, ActionVO o2)
                        {
                            // Actions are ordered by id only, using the data provider's integer
                            // ordering.
                            return aComp.compare(o1.getId(), o2.getId());
                        }
            };
            
        return actionComparator;
    }
}
