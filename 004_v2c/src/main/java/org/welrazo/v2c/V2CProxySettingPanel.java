/*
 * Builds the network settings panel: a read proxy and a write proxy, each with host, port, ID and
 * password; a system-proxy checkbox on Macintosh only; an HTTP timeout subpanel; and an IPv6
 * preference checkbox. The constructor fills the fields from the two V2CProxySetting objects it is
 * given and from the user property. showPanel reopens the OK/Cancel dialog until the user cancels
 * or validateAndSave accepts the input. validateAndSave writes the values back into those same
 * setting objects. stateChanged keeps the per-proxy checkboxes in step with the system-proxy
 * checkbox.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ProxySettingのGUI。
 */
public class V2CProxySettingPanel extends JPanel implements ChangeListener
{
    V2CProxySetting psRead;
    V2CProxySetting psWrite;

    /**
     * Created only on Macintosh and null elsewhere, which is why validateAndSave tests it for
     * null; it is also the only source of stateChanged events.
     */
    JCheckBox jcbUseSystemSetting;

    JCheckBox            jcbUseReadProxy;
    JTextField           jtfReadHost;
    JFormattedTextField  jftfReadPort;
    JTextField           jtfReadUser;
    JPasswordField       jpfReadPass;

    JCheckBox            jcbUseWriteProxy;
    JTextField           jtfWriteHost;
    JFormattedTextField  jftfWritePort;
    JTextField           jtfWriteUser;
    JPasswordField       jpfWritePass;

    V2CHttpTimeoutSettingPanel vHttpTimeoutSettingPanel;

    JCheckBox            jcbPreferIPv6Addresses;

    public V2CProxySettingPanel(V2CProxySetting psRead,V2CProxySetting psWrite)
    {
        super(new GridBagLayout());
        this.psRead = psRead;
        this.psWrite = psWrite;

        // One constraints object is shared by both proxy subpanels, the IPv6 subpanel and the
        // outer panel, so every section resets gridx, gridy and gridwidth itself; any value not
        // reset carries over to the next add.
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        NumberFormat nf = NumberFormat.getIntegerInstance();
        // Grouping is off so that a port such as 8080 is shown and parsed as "8080" rather than
        // "8,080".
        nf.setGroupingUsed(false);

        JPanel jpRead = new JPanel(new GridBagLayout());
        jpRead.setBorder(new TitledBorder("読み込みProxy"));
        gbc.gridx=gbc.gridy=0;
        jcbUseReadProxy = new JCheckBox("Proxyを使用する",psRead.proxyUsed());
        jcbUseReadProxy.setFocusable(false);
        // REMAINDER lets the checkbox span the whole row; gridwidth goes back to 1 just below. The
        // WEST anchor is never reset, so it also applies to every later add, including those in
        // the write panel.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        jpRead.add(jcbUseReadProxy,gbc);

        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;
        jpRead.add(new JLabel(" Host: "),gbc);
        gbc.gridx++;
        jpRead.add(jtfReadHost = new V2CTextField(psRead.getHost(),20),gbc);

        gbc.gridx++;
        jpRead.add(new JLabel("  Port: "),gbc);
        gbc.gridx++;
        jpRead.add(jftfReadPort = new JFormattedTextField(nf),gbc);
        jftfReadPort.setHorizontalAlignment(SwingConstants.RIGHT);
        jftfReadPort.setValue(new Integer(psRead.getPort()));
        jftfReadPort.setColumns(6);

        gbc.gridx=0;
        gbc.gridy++;
        jpRead.add(new JLabel(" ID: "),gbc);
        gbc.gridx++;
        jpRead.add(jtfReadUser = new V2CTextField(psRead.getID(),15),gbc);

        gbc.gridx=0;
        gbc.gridy++;
        jpRead.add(new JLabel(" PW: "),gbc);
        gbc.gridx++;
        jpRead.add(jpfReadPass = new JPasswordField(psRead.getPW(),15),gbc);
        gbc.gridx++;

        JPanel jpWrite = new JPanel(new GridBagLayout());
        jpWrite.setBorder(new TitledBorder("書き込みProxy"));
        gbc.gridx=gbc.gridy=0;
        jcbUseWriteProxy = new JCheckBox("Proxyを使用する",psWrite.proxyUsed());
        jcbUseWriteProxy.setFocusable(false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        jpWrite.add(jcbUseWriteProxy,gbc);

        gbc.gridwidth = 1;
        gbc.gridy++;
        jpWrite.add(new JLabel(" Host: "),gbc);
        gbc.gridx++;
        jpWrite.add(jtfWriteHost = new V2CTextField(psWrite.getHost(),20),gbc);

        gbc.gridx++;
        jpWrite.add(new JLabel("  Port: "),gbc);
        gbc.gridx++;
        jpWrite.add(jftfWritePort = new JFormattedTextField(nf),gbc);
        jftfWritePort.setHorizontalAlignment(SwingConstants.RIGHT);
        jftfWritePort.setValue(new Integer(psWrite.getPort()));
        jftfWritePort.setColumns(6);

        gbc.gridx=0;
        gbc.gridy++;
        jpWrite.add(new JLabel(" ID: "),gbc);
        gbc.gridx++;
        jpWrite.add(jtfWriteUser = new V2CTextField(psWrite.getID(),15),gbc);

        gbc.gridx=0;
        gbc.gridy++;
        jpWrite.add(new JLabel(" PW: "),gbc);
        gbc.gridx++;
        jpWrite.add(jpfWritePass = new JPasswordField(psWrite.getPW(),15),gbc);
        gbc.gridx++;

        JPanel jpIPv6 = new JPanel(new GridBagLayout());
        jpIPv6.setBorder(new TitledBorder("IPv6"));
        gbc.gridx=gbc.gridy=0;
        // The original insets are saved here and restored after the checkbox is added, so the
        // tighter insets apply only inside the IPv6 panel.
        Insets insets = gbc.insets;
        gbc.insets = new Insets(1,2,1,2);
        jcbPreferIPv6Addresses = new JCheckBox(
            "書き込み時IPv6のアドレスを優先する",
            V2CApp.getUserProperty().getBoolean("PreferIPv6Addresses"));
        jcbPreferIPv6Addresses.setFocusable(false);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        jpIPv6.add(jcbPreferIPv6Addresses,gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets = insets;

        // Outer rows from the top: the optional system checkbox and its note, then the read panel,
        // the write panel, the timeout panel and the IPv6 panel.
        gbc.gridx=gbc.gridy=0;
        if (V2CApp.isMacintosh()) {
            add(jcbUseSystemSetting = new JCheckBox("システムのProxy設定を使用する"),gbc);
            jcbUseSystemSetting.setFocusable(false);
            // The listener is attached before setSelected. If the stored value is true, the
            // selection change fires stateChanged and the proxy checkboxes open already cleared
            // and disabled; if it is false, no change occurs and they stay enabled.
            jcbUseSystemSetting.addChangeListener(this);
            jcbUseSystemSetting.setSelected(V2CProxySetting.getUseSystemSetting());
            gbc.gridy++;
            add(new JLabel("    （しない→するの場合はV2Cの再起動が必要）"),gbc);
            gbc.gridy++;
        }
        add(jpRead,gbc);
        gbc.gridy++;
        add(jpWrite,gbc);
        gbc.gridy++;
        vHttpTimeoutSettingPanel = new V2CHttpTimeoutSettingPanel();
        // HORIZONTAL fill is left set, so both the timeout panel and the IPv6 panel below it
        // stretch to the panel width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(vHttpTimeoutSettingPanel,gbc);
        gbc.gridy++;
        add(jpIPv6,gbc);
        gbc.gridy++;
    }

    /**
     * Returns false on cancel and true once the input is saved. Rejected input reopens the same
     * panel instance, so the user's entries are still there.
     */
    boolean showPanel()
    {
        for (;;) {
            if (V2CSwingUtil.showOKCancelDialog(this,"ネットワークの設定") == false) {
                return false;
            }
            if (validateAndSave()) {
                return true;
            }
        }
    }

    /**
     * Returns false, after telling the user, when the input is rejected, leaving every setting
     * untouched. Returns true once the values are stored.
     */
    boolean validateAndSave()
    {
        boolean bUseReadProxy = jcbUseReadProxy.isSelected();
        String  sReadHost     = jtfReadHost.getText();
        String  sReadUser     = V2CMiscUtil.trim(jtfReadUser.getText());
        String  sReadPass     = V2CMiscUtil.trim(new String(jpfReadPass.getPassword()));
        int     iReadPort     = V2CSwingUtil.getInt(jftfReadPort);

        boolean bUseWriteProxy = jcbUseWriteProxy.isSelected();
        String  sWriteHost     = jtfWriteHost.getText();
        int     iWritePort     = V2CSwingUtil.getInt(jftfWritePort);
        String  sWriteUser     = V2CMiscUtil.trim(jtfWriteUser.getText());
        String  sWritePass     = V2CMiscUtil.trim(new String(jpfWritePass.getPassword()));

        // Rejects only when both proxies are on and share an exact host string and port, but their
        // IDs or passwords differ. Example: both set to host "proxy" and port 8080, with read ID
        // "a" and write ID "b", beeps and fails. A different port passes.
        if (bUseReadProxy && bUseWriteProxy
            && sReadHost.equals(sWriteHost) && (iReadPort==iWritePort)
            && ((sReadUser.equals(sWriteUser) == false)
                || (sReadPass.equals(sWritePass) == false)))
        {
            Toolkit.getDefaultToolkit().beep();
            V2CSwingUtil.showErrorMessage(
                "読み込み・書き込みProxyが同じ場合、\n"
                +"IDとパスワードも同じ設定にしてください。");
            return false;
        }

        // The system-proxy flag is written only when the checkbox exists, that is, on Macintosh.
        if (jcbUseSystemSetting !=null) {
            V2CProxySetting.setUseSystemSetting(jcbUseSystemSetting.isSelected());
        }
 
        psRead.setProxyUsed(bUseReadProxy);
        psRead.setHost(sReadHost);
        psRead.setPort(iReadPort);
        psRead.setID(sReadUser);
        psRead.setPW(sReadPass);

        psWrite.setProxyUsed(bUseWriteProxy);
        psWrite.setHost(sWriteHost);
        psWrite.setPort(iWritePort);
        psWrite.setID(sWriteUser);
        psWrite.setPW(sWritePass);

        // The timeout subpanel stores its own values.
        vHttpTimeoutSettingPanel.setTimeoutValues();

        V2CProperty up = V2CApp.getUserProperty();
        if (jcbPreferIPv6Addresses.isSelected()) {
            up.putBoolean("PreferIPv6Addresses",true);
        } else {
            // An unchecked box removes the key instead of storing false.
            up.remove("PreferIPv6Addresses");
        }

        return true;
    }

    /**
     * Checking the system-proxy box clears and disables both proxy checkboxes. Unchecking it only
     * re-enables them and does not restore their earlier state. The host, port, ID and password
     * fields stay editable in both cases.
     */
    public void stateChanged(ChangeEvent ce)
    {
        boolean bSystemSerrring = jcbUseSystemSetting.isSelected();
        if (bSystemSerrring) {
            jcbUseReadProxy.setSelected(false);
            jcbUseWriteProxy.setSelected(false);
        }
        jcbUseReadProxy.setEnabled(bSystemSerrring == false);
        jcbUseWriteProxy.setEnabled(bSystemSerrring == false);
    }
}
