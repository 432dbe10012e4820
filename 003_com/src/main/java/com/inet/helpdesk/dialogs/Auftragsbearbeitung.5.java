package com.inet.helpdesk.dialogs;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.extensionpoint.DbFieldValueReplacementExtension;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
    TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener,
    DbFieldValuesUserSearchPanelController.NewUserCreator {

  private AuftragsListe listDlg;
  private DataEditHandler userData;
  private DbFieldValues itilField;
  private Historie historie;

  private JPanel auftragsPanel;

  private JTabbedPane tab;
  private TicketUserDataTab ticketUserDataTab;
  private NeueBearbeitungTab bearbeitenTab;

  private Format dateFormatter;

  private CachedDataDisposer cache;
  private ClientComponentFactory factory;
  private Ticketloader loader;
  private TicketValues activeData;
  private AbstractTicketController controller;
  private Properties initialSettings;

  /**
   * Saves the open ticket. Returns -1 when a veto, a declined confirmation, a mandatory field
   * check, a null realization step or an exception stops the save. Returns 0 when nothing changed
   * or the save went through. Returns 1 when the ticket moved to a resource the user can neither
   * edit nor is a member of. fireEvent runs the Save veto check first.
   */
  private int saveIntern( boolean showChanges, boolean forceVisible, boolean fireEvent ) {
    boolean isNextTaskAction =
        bearbeitenTab.getSelectedAction() instanceof NextTaskCommand;

    if( fireEvent ) {
      try {
        controller.fireTicketActionEvent( null, activeData, VetoableTicketActionEvent.ActionType.Save );
      } catch( TicketVetoException e ) {
        return -1;
      }
    }

    getInternDataHandler().getField( TBLAUF_SUBJ ).isDataChanged();

    int resultierenderBearbeitungsStatus = -1;
    if( tab.isEnabledAt( tab.indexOfComponent( bearbeitenTab ) ) ) {
      resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced( forceVisible );
      if( resultierenderBearbeitungsStatus >= 100 ) {
        if( resultierenderBearbeitungsStatus < 400 ) {
          activeData.getTicketStateData().setBasicDataChanged( true );
        }
      }
    }

    // JOptionPane.OK_OPTION and YES_OPTION are both 0, so only "Yes" lets a workflow head ticket
    // be finished; "No" or closing the dialog aborts.
    if( resultierenderBearbeitungsStatus >= 300
        && activeData.getWorkflowId() == activeData.getTicketId().intValue()
        && JOptionPane.OK_OPTION
            != JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgWfFinish" ),
                HelpDeskClient.getTranslation( "AuftragEnde" ), JOptionPane.YES_NO_OPTION ) ) {
      return -1;
    }
    if( resultierenderBearbeitungsStatus == 150
        && bearbeitenTab.isWiedervorlageDeadlineConflict( getFieldValue( TBLAUF_DEADL ) ) ) {
      return -1;
    }

    addonSave();

    ArrayList<ReaStep> steps = new ArrayList<>();
    // addonSave runs before this check so its changes count. With no field, history or step
    // change, nothing is written and no events are fired.
    if( !getInternDataHandler().isChanged() && !historie.isChanged() && resultierenderBearbeitungsStatus == -1 ) {
      return 0;
    }

    // Tickets that are not fully editable skip mandatory checks, steps and status handling. A
    // failure in saveChanges is only logged and still returns 0.
    if( !activeData.getTicketStateData().isFullEditable() ) {
      try {
        saveChanges( false, true );
      } catch( Exception er ) {
        HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
      }
      if( showChanges ) {
        setSaveButtonConfig();
      }
      return 0;
    }
    else {

      if( !checkMandatoryFields( false ) ) {
        return -1;
      }

      activeData.setInternalUpdate( true );

      // Only a new processing step fires the helpdesk action event, so plain field edits cannot be
      // vetoed here.
      if( resultierenderBearbeitungsStatus != -1 ) {
        try {
          bearbeitenTab.fireHelpdeskActionEvent( activeData );
        } catch( TicketVetoException e ) {
          Properties origProps = new Properties();
          // The tab's settings are captured into origProps before the refresh events. They are put
          // back on a later event-dispatch turn, after the listeners reacting to the selection
          // change have run.
          bearbeitenTab.setPropertiesForRestore( origProps );

          // notify all, that current ticket button states are to be refreshed
          activeData.notifyExternalUpdate();
          controller.fireTicketSelectionChangedEvent( activeData );

          SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
              bearbeitenTab.restoreSettings( origProps );
            }
          } );
          return -1;
        }
      }
    }

    boolean eskalation = false;
    boolean showFirstTab = false;
    int success = 0;
    int mailTyp = 0;

    DbFieldValues resField = getInternDataHandler().getField( TBLAUF_RES );
    DataObject aktRes = (DataObject) resField.getValue();
    Object aktDeadlineValue = getInternDataHandler().getField( TBLAUF_DEADL ).getValue();
    DataObject loadRes;
    // A resource other than the ticket's current one makes this save an escalation.
    if( aktRes.key == activeData.getCurrentResourceId() ) {
      loadRes = aktRes;
    } else {
      eskalation = true;
      // A ticket may only be finished while being moved to a resource the user can edit at level
      // 200.
      if( resultierenderBearbeitungsStatus >= 300
          && !getStartClass().isEditable( 200, aktRes.key ) ) {
        JOptionPane
            .showMessageDialog( this, HelpDeskClient.getTranslation( "msgBeendenPlausi" ),
                HelpDeskClient.getTranslation( "msgAuftragAutoTit" ), JOptionPane.WARNING_MESSAGE );
        return -1;
      }
      // If the user loses edit access through the move, the dialog stops showing updates. A
      // non-member gets success 1, which later skips the reset and refresh. A member only loses
      // write access.
      if( showChanges ) {
        showChanges = getStartClass().isEditable( 200, aktRes.key );
        if( !showChanges ) {
          // Keine Updates wenn kein Zugriff auf neue Ressource
          forceVisible = false;
          if( getStartClass().isRessourceMember( aktRes.key ) == -1 ) {
            success = 1;
          } else {
            activeData.getTicketStateData().setWriteAccess( false );
          }
        }
      }
      loadRes = cache.getData( 1, false ).getDao( activeData.getCurrentResourceId() );
    }

    DataObject aktItil = (DataObject) itilField.getValue();
    DataObject loadItil;
    // When the keys match, the load object is the field value itself. The later reference
    // comparisons aktItil != loadItil and aktPrio != loadPrio rely on this to detect a change.
    if( aktItil.key == activeData.getItilType().getItilId() ) {
      loadItil = aktItil;
    } else {
      loadItil = cache.getData( 7, false ).getDao( activeData.getItilType().getItilId() );
    }

    DataObject aktPrio = (DataObject) getInternDataHandler().getField( TBLAUF_PRIO ).getValue();
    DataObject loadPrio;
    if( aktPrio.key == activeData.getCurrentPriority() ) {
      loadPrio = aktPrio;
    } else {
      loadPrio = cache.getData( 2, false ).getDao( activeData.getCurrentPriority() );
    }

    // A missing category counts as 0 so that it equals an empty category field.
    Integer loadCategory = activeData.getCurrentCategory();
    if( loadCategory == null ) {
      loadCategory = 0;
    }
    Integer aktCategory = getInternDataHandler().getField( TBLAUF_KATEG ).getIntValue();

    int loadClassification = activeData.getCurrentClassification();
    int aktClassification = getInternDataHandler().getField( TBLAUF_KLA ).getIntValue();

    // emptyIfNull makes null and "" compare equal, so clearing an already empty field records no
    // step.
    String loadKennung = emptyIfNull( activeData.getIdentifier() );
    String aktKennung = emptyIfNull( getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue() );
    String loadFrei1 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField1() );
    String aktFrei1 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
    String loadFrei2 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField2() );
    String aktFrei2 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
    String loadFrei3 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField3() );
    String aktFrei3 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
    String loadFrei4 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField4() );
    String aktFrei4 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );
    Number loadTargetTime = activeData.getTicketSpecificData().getTargetTime();
    // null und 0 vereinheitlichen:
    if( loadTargetTime != null && loadTargetTime.intValue() == 0 ) {
      loadTargetTime = null;
    }

    // The target time field must hold an Integer or null, otherwise the cast throws and the outer
    // catch returns -1.
    Integer aktTargetTime = (Integer) getInternDataHandler().getField( TBLBUN_ZEIT ).getValue();
    // null und 0 vereinheitlichen:
    if( aktTargetTime != null && aktTargetTime.intValue() == 0 ) {
      aktTargetTime = null;
    }

    String loadSubject = emptyIfNull( activeData.getSubject() ).trim();
    String aktSubject = emptyIfNull( getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue() );

    try {
      int thisAufID = activeData.getTicketId();
      if( resultierenderBearbeitungsStatus != -1 ) {
        if( resultierenderBearbeitungsStatus >= 300 ) {
          // Ende
          mailTyp = ( activeData.getWorkflowId() != 0 )
              && !activeData.getTicketId().equals( activeData.getWorkflowId() ) ? 0 : 4;
          try {
            // Recording the finish times must not block the save, so failures here are only
            // printed.
            ReaStep zeiten = getStartClass().getMainTabPanel().getTicketReferences( thisAufID ).noticeFinished();
            if( showChanges && zeiten != null ) {
              steps.add( zeiten );
            }
          } catch( Exception ex ) {
            ex.printStackTrace();
          }
          activeData.getTicketStateData().setTicketOwned( false );
        }
        // A NextTaskCommand adds no realization step here, but the status handling below still
        // applies.
        if( !isNextTaskAction ) {
          ReaStep step =
              bearbeitenTab.getRealisierung(
                  loadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData );
          // A null step means the edit tab rejected the input. The save stops before any change is
          // collected for the database.
          if( step == null ) {
            // Fehler
            if( tab.getSelectedComponent() != bearbeitenTab ) {
              tab.setSelectedComponent( bearbeitenTab );
            }
            return -1;
          } else {
            steps.add( step );
            // glatt gelaufen
            if( showChanges ) {
              step.setExpand( step.isExpandable() );
              int status = step.getAktion().getResultingStatus().getStatusId();
              DataObject folgeStatus = cache.getData( 0, false ).getDao( status );
              if( folgeStatus.key != -100 && folgeStatus.key >= 300 ) {
                // statusabhaengig bestimmen, ob weiterer Anwender schreiben darf.
                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable( folgeStatus.key, aktRes.key ) );
              }
              showFirstTab = ( tab.getSelectedComponent() == bearbeitenTab );
            }
          }
        }

        // A non-final step whose result is not shown removes the ticket from the open tickets.
        if( resultierenderBearbeitungsStatus < 300 && !showChanges ) {
          getStartClass().getMainTabPanel().removeFromOpenTickets( thisAufID, this );
        }
      }


      // alle Steps werden als Liste gesammelt und mit einem einzigen Aufruf hinzugefuegt
      saveAllCurrentChangesAsReaSteps( showChanges );

      // The statements are only buffered here. They run inside the worker below, before or after
      // the status update depending on escalation.
      ArrayList<CommandHandler.PreparedStatementWrapper> bufferedStatements =
          saveChanges( true, false );
      if( aktItil != loadItil ) {
        ItilModel itil = cache.getItilTyp( aktItil.key );
        activeData.setItilType( itil );
        if( activeData.getTicketStateData().isItilBasicTypeChanged() ) {
          if( activeData.getNumberOfItilRelations() > 0
              || activeData.isPublishedItilMasterTicket() ) {
            // Relation loeschen bzw. Problem zum Incident machen
            if( UtilFunctions.getSimpleInt( loadItil.getObjects()[1] ) == 0 ) {
              getStartClass().removeItilLinkToMaster( thisAufID );
            } else {
              getStartClass().makeProblemToIncident( thisAufID );
              activeData.setPublishedItilMasterTicket( false );
            }
          }
          activeData.getTicketStateData().setItilBasicTypeChanged( false );
        }
        // Each field change is inserted at index 0, so the last one processed ends up first. Final
        // order: free fields 1..4, target time, classification, subject, identifier, category,
        // owner, deadline, priority, ITIL, then the finish and processing steps.
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadItil.toString() + " -> " + aktItil.toString(), null, false, true, resultierenderBearbeitungsStatus
                < 300, cache.getAction( -15 ), null, null, null, null,
                null, null, null, null, 0, null ) );
      }
      if( aktPrio != loadPrio ) {
        activeData.setCurrentPriority( aktPrio.key );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadPrio.toString() + " -> " + aktPrio.toString(), null, false, true, resultierenderBearbeitungsStatus
                < 300, cache.getAction( 3 ), null, null, null, null,
                null, null, null, null, 0, null ) );
      }

      // A null result means the deadline is unchanged. A null field value clears the deadline.
      String deadlineChanges = getDeadlineChange( activeData.getDeadlineDate(),
          (Date) aktDeadlineValue, dateFormatter );
      if( deadlineChanges != null ) {
        activeData.setDeadlineDate( aktDeadlineValue == null ? null : new Timestamp( ( (Date) aktDeadlineValue ).getTime() ) );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, deadlineChanges, null, false, true,
                resultierenderBearbeitungsStatus < 300, cache.getAction( -17 ),
                null, null, null, null, null, null, null, null, 0, null ) );
      }


      if( activeData.getOwnerID() != getInternDataHandler().getField( TBLAUF_USER )
          .getIntValue() ) {
        DbFieldValues fieldUser = getInternDataHandler().getField( TBLAUF_USER );
        String usern = fieldUser.getStringValue();
        // Without a user in the field, the owner becomes -1 and no step is recorded.
        if( usern != null && getInternDataHandler().getField( TBLAUF_USER ).getValue() != null ) {

          activeData.setOwnerID( getInternDataHandler().getField( TBLAUF_USER ).getIntValue() );
          // The field's string value must be a numeric user id. Otherwise the
          // NumberFormatException ends the save with -1 in the outer catch.
          int userID = Integer.valueOf( usern ).intValue();

          UserModel newOwner = cache.getUser( userID );
          usern = newOwner.getUsername();
          String newUserDisplayName =
              UtilityFunctions
                  .getDisplayNameFor( usern, userData.getField( TBLUSER_NACH ).getStringValue(),
                      userData.getField( TBLUSER_VOR ).getStringValue() );
          steps.add( 0,
              new ReaStep( getStartClass(), this, -1, ( activeData.getOwnerDisplayName() != null
                  ? activeData.getOwnerDisplayName() : "" ) + " -> " + newUserDisplayName, null, false, true, resultierenderBearbeitungsStatus < 300,
                  cache.getAction( -10 ), null, null, null, null, null, null, null, null, 0, null ) );

          if( showChanges ) {
            activeData.readUserData( userData.getResultSet() );
            resetUserInfos();
          }
          activeData.setTicketOwner( newOwner );
        } else {
          activeData.setOwnerID( -1 );
        }
        // Marked unchanged so the owner change is not taken up again as a field change.
        fieldUser.setDataChanged( false );
      }

      // The new category id is always stored, but a step is only recorded when the full paths
      // differ. A category missing from the cache shows as "".
      if( !aktCategory.equals( loadCategory ) ) {
        activeData.setCurrentCategory( aktCategory );
        CategoryModel loadCategoryModel = cache.getCategory( loadCategory );
        String loadPath = loadCategoryModel != null ? loadCategoryModel.getFullPath() : "";
        CategoryModel aktCategoryModel = cache.getCategory( aktCategory );
        String aktPath = aktCategoryModel != null ? aktCategoryModel.getFullPath() : "";
        if( !aktPath.equals( loadPath ) ) {
          steps.add( 0, // vor ggf. Status-aenderung
              new ReaStep( getStartClass(), this, -1, loadPath + " -> " + aktPath, null, false, false, true, cache
                  .getAction( -26 ), null, null, null, null, null, null, null, null, 0, null )
              );
        }
      }

      if( !Objects.equals( aktKennung, loadKennung ) ) {
        activeData.setIdentifier( aktKennung );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, ( loadKennung != null ? loadKennung : "" )
                + " -> " + ( aktKennung != null ? aktKennung : "" ), null, false, false, true, cache
                .getAction( -27 ), null, null, null, null, null, null, null, null, 0, null )
            );
      }


      if( !Objects.equals( aktSubject, loadSubject ) ) {
        activeData.setSubject( aktSubject );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, ( loadSubject != null ? loadSubject : "" )
                + " -> " + ( aktSubject != null ? aktSubject : "" ), null, false, false, true, cache
                .getAction( -31 ), null, null, null, null, null, null, null, null, 0, null )
            );
      }

      if( aktClassification != loadClassification ) {
        activeData.setCurrentClassification( aktClassification );
        Classification loadClassificationModel = cache.getClassification( loadClassification );
        String loadClassificationString =
            loadClassificationModel != null ? loadClassificationModel.getName() : "";
        Classification aktClassificationModel = cache.getClassification( aktClassification );
        String aktClassificationString =
            aktClassificationModel != null ? aktClassificationModel.getName() : "";
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadClassificationString + " -> "
                + aktClassificationString, null, false, false, true, cache
                .getAction( -28 ), null, null, null, null, null, null, null,
                null, 0, null ) );
      }

      if( !Objects.equals( aktTargetTime, loadTargetTime ) ) {
        String aktTargetTimeString = targetTimeStringFrom( aktTargetTime );
        String loadTargetTimeString = targetTimeStringFrom( loadTargetTime );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadTargetTimeString + " -> "
                + aktTargetTimeString, null, false, false, true, cache
                .getAction( -30 ), null, null, null, null, null, null, null,
                null, 0, null ) );
      }

      // Freifeld 4 nur, wenn keine Ersetzungs-Erweiterung vorhanden ist
      List<DbFieldReplacementPanelController> replacementControllers =
          factory.createInstances(
              DbFieldValueReplacementExtension.class, DbFieldReplacementPanelController.class );
      if( replacementControllers.size() == 0 ) {
        ReaStep changeStep =
            addStepForFreiFeldChangesIfChanged( loadFrei4, aktFrei4, TBLBUN_BUN4, thisAufID, showChanges );
        if( changeStep != null ) {
          steps.add( 0, changeStep );
          ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField4( aktFrei4 );
        }
      }

      ReaStep changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei3, aktFrei3, TBLBUN_BUN3, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField3( aktFrei3 );
      }

      changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei2, aktFrei2, TBLBUN_BUN2, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField2( aktFrei2 );
      }

      changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei1, aktFrei1, TBLBUN_BUN1, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField1( aktFrei1 );
      }

      if( eskalation ) {
        // Without access to action 8, the status stays as computed and only the resource changes.
        if( getStartClass().checkAktionAccess( 8 ) ) {
          // Hier ggf. Status setzen
          JPanel manualEscalationPanel = ( (DbFieldDropDownBox) (Object) resField ).getSpecialContentPanel();
          // With "keep status", an explicit step status (over 99) stays. Otherwise it becomes
          // -100, which falls below 100 and is later replaced by the status field. Example: -1
          // becomes -100, which then becomes the field status. The flag is one-shot and is reset
          // here.
          if( ( (ManualEscalationPanel) manualEscalationPanel ).isKeepStatus() ) {
            resultierenderBearbeitungsStatus =
                resultierenderBearbeitungsStatus > 99 ? resultierenderBearbeitungsStatus : -100;
            ( (ManualEscalationPanel) manualEscalationPanel ).setKeepStatus( false );
          } else if( showChanges && resultierenderBearbeitungsStatus < 300 ) {
            resultierenderBearbeitungsStatus = 103;
          } else if( resultierenderBearbeitungsStatus < 300 ) {
            resultierenderBearbeitungsStatus = 101;
          }
        }
        try {
          TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences( thisAufID );
          if( tr != null && showChanges ) {
            // Only status 101 is passed to setResource as true.
            tr.setResource( aktRes, resultierenderBearbeitungsStatus == 101 );
          }
        } catch( Exception ex ) {
          ex.printStackTrace();
        }

        ReaStep step = createEskalationStep( loadRes, aktRes, resField, false );
        // When finishing, the last step is the finish step, so the escalation step goes just
        // before it.
        if( steps.size() > 0 && resultierenderBearbeitungsStatus >= 300 ) {
          // vor dem letzten Eintrag (Beendigung) einfuegen
          steps.add( steps.size() - 1, step );
        } else {
          steps.add( step );
        }
      }

      // All steps go to the server in a single call together with the resulting status.
      if( steps.size() > 0 ) {
        getStartClass().getMainTabPanel().addRealisierungen( this, thisAufID, thisAufID, false,
            steps, resultierenderBearbeitungsStatus );
        if( showChanges ) {
          for( ReaStep step : steps ) {
            initStepForHistory( step, true );
          }
        }
      }

      final boolean executeStatusTriggerIfActionDidNotChangeStatus;
      int flag = 0;
      // flag: 0 with no explicit status, 4 with one. A basic data change then gives 2 for a new
      // status, or -2 or -4 for an unchanged one. Example: an action keeping status 200 gives 4,
      // then -4, which triggers the status trigger.
      if( resultierenderBearbeitungsStatus < 100 ) {
        resultierenderBearbeitungsStatus = getInternDataHandler().getField( TBLBUN_STATUS ).getIntValue();
      } else {
        flag = 4;
      }

      if( activeData.getTicketStateData().isBasicDataChanged() ) {
        // statusaenderung
        if( activeData.getCurrentStatus() == resultierenderBearbeitungsStatus ) {
          flag = ( flag == 0 ? -2 : -4 ); // status invariant
        } else {
          flag = 2;
        }
      }

      executeStatusTriggerIfActionDidNotChangeStatus = ( flag == -4 );
      // Captured before setCurrentStatus below overwrites it.
      final int ticketStatusBeforeChange = activeData.getCurrentStatus();

      final int currentStatus = resultierenderBearbeitungsStatus;
      final int mailType = mailTyp;
      final int theFlag = flag;
      final boolean escalation = eskalation;
      final boolean changesVisible = showChanges;

      AsyncWorker<Integer, Void> work = new AsyncWorker<Integer, Void>() {
        @Override
        public Integer call() throws Exception {
          int version;
          // Without escalation, the buffered field updates run before the status update and its
          // mail. With escalation, the status is set without mail first, and the escalation mail
          // is sent only after the field updates.
          if( !escalation ) {
            for( CommandHandler.PreparedStatementWrapper pst : bufferedStatements ) {
              executePreparedStatement( pst );
            }
            version = getStartClass().setBuendelStatus( thisAufID, currentStatus, theFlag, mailType );
          } else {
            // Eskalation setzen ohne Mail
            version = getStartClass().setBuendelStatus( thisAufID, currentStatus, theFlag, 0 );
            for( CommandHandler.PreparedStatementWrapper pst : bufferedStatements ) {
              executePreparedStatement( pst );
            }
            // Eskalations-Mail versenden
            getStartClass().sendAutoMail( thisAufID, 3 );
          }
          if( executeStatusTriggerIfActionDidNotChangeStatus ) {
            executeStatusTriggerIfActionDidNotChangeStatus( thisAufID, ticketStatusBeforeChange );
          }
          return version;
        }

        @Override
        public void onSuccess( Integer t ) {
          // A ticket whose changes are not shown is closed once the work succeeds.
          if( !changesVisible ) {
            activeData.close();
          }
        }

        @Override
        public void onFailure( Throwable caught ) {
          // Ignore
        }
      };

      // Set before the worker runs, so the local model already holds the new status while the
      // server call is in progress.
      activeData.setCurrentStatus( resultierenderBearbeitungsStatus );

      int version;
      // Off the event-dispatch thread, the work runs directly, so onSuccess has to be called by
      // hand. Its argument is not used.
      if( SwingUtilities.isEventDispatchThread() ) {
        version = LockPane.callAndWait( this, work );
      }
      else {
        version = work.call();
        work.onSuccess( 0 );
      }

      if(resultierenderBearbeitungsStatus >= 300) {
        // beendetes Ticket: Update-Version wird verworfen
        version = 0;
      }

      activeData.setServerUpdateVersion( version );

      // After the basic data branch, a positive flag can only be 2, so the status field is only
      // refreshed on a real status change.
      if( activeData.getTicketStateData().isBasicDataChanged() && flag > 0 ) {
        // dbfield daten aktualisieren:
        getInternDataHandler().getField( TBLBUN_STATUS ).setValue(
            cache.getData( 0, false ).getDao( resultierenderBearbeitungsStatus ) );
      }


      // success 1, where the user lost access to the new resource, skips the reset and the refresh
      // cycle.
      if( showChanges && success < 1 ) {
        resetState();
        getInternDataHandler().compareData( new String[0] );

        getStartClass().startThread( new Runnable() {
          @Override
          public void run() {
            getStartClass().forceRefreshCycle();
          }
        } );
      }
      activeData.getTicketStateData().setBasicDataChanged( false );

      // nun erst clearen
      activeData.clearChanges();

      if( showFirstTab ) {
        tab.setSelectedComponent( auftragsPanel );
      }
      // The loader runs on a later event-dispatch turn, after the selection-changed listeners have
      // handled the external update notice.
      if( forceVisible ) {
        // data is updated using the loader below
        activeData.notifyExternalUpdate();
        controller.fireTicketSelectionChangedEvent( activeData );
        getStartClass().startThread(
            () -> SwingUtilities.invokeLater( () -> {
              loader.updateTicketFromExternal( activeData );
              updateTicketHistory();
            } ) );
      }
    } catch( Exception er ) {
      success = -1;
      HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
    }


    // The order list is only reloaded when the save did not fail.
    if( success > -1 && listDlg != null ) {
      listDlg.reloadOrderIfNecessary( activeData.getTicketId(), resultierenderBearbeitungsStatus );
    }

    // Runs even after a failed or aborted-by-exception save, so the current values become the new
    // baseline for change detection.
    initialSettings = getCurrentSettings(); //Als aktuelle Settings übernehmen!!
    ticketUserDataTab.setUserDisplayName( activeData.getTicketOwner() );
    return success;
  }

}
