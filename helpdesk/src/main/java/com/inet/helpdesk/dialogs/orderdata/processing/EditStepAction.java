/*
 * Opens an EditorDialog for a ReaStep, titled with the step's action name. On OK, the editor's
 * text and html flag are written into the step, and then the source dialog saves the step together
 * with the editor.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.subdlgs.EditorDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditStepAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private ReaStep referencedStep;

    private Auftragsbearbeitung sourceDlg;

    public EditStepAction(ReaStep value, Auftragsbearbeitung sourceDlg)
    {
        this.referencedStep = value;
        this.sourceDlg = sourceDlg;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        EditorDialog editorDialog = new EditorDialog(sourceDlg, referencedStep, referencedStep.getAktion().getName());
        if (editorDialog.okOption())
        {
            BaseEditor editor = editorDialog.getEditor();
            // The step is updated before saveStep so that the save sees the edited text and
            // format.
            referencedStep.setWas(editor.getText());
            referencedStep.setHtml(editor.isHtml());
            sourceDlg.saveStep(referencedStep, editor);
        }

    }
}
