/*
 * Swing browser for the sentence repository. The north label shows the XML file and the sentence
 * count, and the west table lists the sorted keys with one status-icon column per language. The
 * center holds a JPanelInternationalString editor, and the south field filters the table. A double
 * click or the popup "Open" item loads the selected key into the editor as a new
 * InternationalString. Because the table is sorted and filtered, the view row is converted to a
 * model row before the lookup.
 */
package com.d2002.misc.international;

import com.d2002.misc.resources.Messages;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.MouseListenerForPopup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

public class JPanelInternationalStringRepository extends JPanel implements IActionPerformer {

  private static final long serialVersionUID = 1L;
  /**
   * The validated, not-validated and not-translated icons match the "x", "?" and "-" cell values
   * produced by TableModelInternationalStringRepository.
   */
  private static ImageIcon2 iconDelete = new ImageIcon2(ResourceManager.pngDelete16, 16, 16, null);
  private static ImageIcon2 iconValidated = new ImageIcon2(ResourceManager.pngBulletGreen16, 16, 16, null);
  private static ImageIcon2 iconNotValidated = new ImageIcon2(ResourceManager.pngBulletYellow16, 16, 16, null);
  private static ImageIcon2 iconNotTranslated = new ImageIcon2(ResourceManager.pngBulletEmpty16, 16, 16, null);

  private BasicAction actionOpen = BasicAction.newAction(Messages.Open, null, true, false, this);
  private BasicAction actionDelete = BasicAction.newAction(Messages.Delete, iconDelete, false, false, this);

  private TableModelInternationalStringRepository tableModel = null;
  private JScrollPane jScrollPane = null;
  private JTable jTable = null;
  private JPanelInternationalString jPanelInternationalString = null;
  private JPopupMenu jPopupMenuTable = null;
  private JLabel jLabel = null;
  private JTextField jTextField = null;

  public JPanelInternationalStringRepository(InternationalStringRepository isr) {
    super();
    initialize();
  }

  private void initialize() {
    jLabel = new JLabel();
    // The file name and the sentence count are formatted once, at construction, so the label does
    // not track later changes to the repository.
    jLabel.setText(String.format(Messages.JPanelInternationalStringRepository_0, InternationalStringRepository.getXmlFile(), InternationalStringRepository.getInstance().getSentenceMap().size()));
    jLabel.setOpaque(false);
    jLabel.setBorder(BorderFactory.createTitledBorder(Messages.JPanelInternationalStringRepository_1));
    this.setSize(300, 200);
    this.setLayout(new BorderLayout());
    this.setBackground(Color.white);
    this.add(getJScrollPane(), BorderLayout.WEST);
    this.add(getJPanelInternationalString(), BorderLayout.CENTER);
    this.add(jLabel, BorderLayout.NORTH);
    this.add(getJTextField(), BorderLayout.SOUTH);
  }

  private JScrollPane getJScrollPane() {
    if (jScrollPane == null) {
      jScrollPane = new JScrollPane();
      jScrollPane.setViewportView(getJTable());
    }
    return jScrollPane;
  }

  private JTable getJTable() {
    if (jTable == null) {
      jTable = new JTable();
      // With auto-creation on, setModel below installs a TableRowSorter for the new model. The
      // filter field relies on that sorter when it casts getRowSorter().
      jTable.setAutoCreateRowSorter(true);
      tableModel = new TableModelInternationalStringRepository();
      jTable.setModel(tableModel);
      jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Columns follow the model: column 0 holds the key and column ordinal + 1 holds each
      // language.
      jTable.createDefaultColumnsFromModel();

      jTable.getColumnModel().getColumn(0).setHeaderValue(Messages.JPanelInternationalStringRepository_2);
      // Every flag column shares this one default header label. Each renderer resets its text,
      // alignment and icon on every call, so no settings carry over from another column.
      JLabel jLabelHeader = (JLabel) jTable.getTableHeader().getDefaultRenderer();
      for (final ETranslationLanguage lang : ETranslationLanguage.values()) {
        jTable.getColumnModel().getColumn(lang.ordinal() + 1).setHeaderRenderer(new TableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            jLabelHeader.setText(null);
            jLabelHeader.setHorizontalAlignment(SwingConstants.CENTER);
            jLabelHeader.setIcon(lang.getIconFlag().resize(16, 16));
            return jLabelHeader;
          }
        });
        jTable.getColumnModel().getColumn(lang.ordinal() + 1).setCellRenderer(new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            this.setText(null);
            this.setHorizontalAlignment(SwingConstants.CENTER);
            // Maps the model's cell codes to icons: "x" gets green, "?" gets yellow, and "-" or
            // any other value gets the empty bullet.
            if (value.equals("x")) {
              setIcon(iconValidated);
            } else if (value.equals("?")) {
              setIcon(iconNotValidated);
            } else {
              setIcon(iconNotTranslated);
            }
            return this;
          }
        });
        // A 32-pixel maximum keeps the icon columns narrow, leaving the width to the key column.
        jTable.getColumnModel().getColumn(lang.ordinal() + 1).setMaxWidth(32);
      }
      jTable.addMouseListener(new MouseListenerForPopup(getJPopupMenuTable()) {
        @Override
        protected boolean mouseEventImpl(MouseEvent e) {
          // A double click runs the open action with the mouse event; other clicks return false.
          if (e.getClickCount() == 2) {
            actionOpen.actionPerformed(e);
            return true;
          }
          return false;
        }

      });
    }
    return jTable;
  }

  private JPanelInternationalString getJPanelInternationalString() {
    if (jPanelInternationalString == null) {
      jPanelInternationalString = new JPanelInternationalString();
      jPanelInternationalString.setOpaque(false);
    }
    return jPanelInternationalString;
  }

  private JPopupMenu getJPopupMenuTable() {
    if (jPopupMenuTable == null) {
      jPopupMenuTable = new JPopupMenu();
      jPopupMenuTable.add(actionOpen);
      jPopupMenuTable.add(actionDelete);
    }
    return jPopupMenuTable;
  }

  public void actionPerformed(BasicAction action, ActionEvent e) throws Exception {
    // getSelectedRow() returns -1 when nothing is selected, so opening does nothing then.
    if (action.equals(actionOpen) && getJTable().getSelectedRow() >= 0) {
      // convertRowIndexToModel maps the sorted or filtered view row to the model row. For example,
      // with a filter active, view row 0 might be model row 5.
      getJPanelInternationalString().setInternationalString(tableModel.getInternationStringAt(getJTable().convertRowIndexToModel(getJTable().getSelectedRow())));
    } else if (action.equals(actionDelete)) {
      // deleting is not implemented
    }
  }

  private JTextField getJTextField() {
    if (jTextField == null) {
      jTextField = new JTextField();
      jTextField.setBorder(BorderFactory.createTitledBorder(Messages.JPanelInternationalStringRepository_5));
      jTextField.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          RowFilter<TableModelInternationalStringRepository, Object> rf = null;
          try {
            // The regex is matched against column 0, the key. For example, "^menu" keeps only keys
            // that start with "menu". Empty text matches every key and so shows all rows. An
            // invalid pattern returns early and leaves the previous filter in place.
            rf = RowFilter.regexFilter(getJTextField().getText(), 0);
          } catch (PatternSyntaxException ex) {
            return;
          }
          ((TableRowSorter) getJTable().getRowSorter()).setRowFilter(rf);
        }
      });
    }
    return jTextField;
  }

}
