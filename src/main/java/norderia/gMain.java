/*
 * Swing setup window for entering the server list and login token, saving them and controlling the
 * service. The constructor prepares default files and logging before reading Account, whose values
 * fill the fields. Save, Test and Start all go through saveConfig, which validates and trims
 * input, writes the properties and reloads Account and ServerState. Test then contacts each
 * server, while Start and Stop drive the launchd job on macOS and judge the result by whether
 * Constants.LOCAL_PROXY_PORT is open.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class gMain extends JFrame {
	static final long serialVersionUID=-4849910711247996356L;
    private Logger logger=null;
	private Account config=null;
	private SignalClient signal=null;
    private JButton saveButton;
    private JButton startButton;
    private JButton stopButton;
    private JButton testButton;
    private JLabel ipLabel;
    private JLabel tokenLabel;
    private JTextField serverField;
    private JTextField tokenField;

    public gMain() {
    	// Default files are copied first because the log4j properties, config and icon read below
    	// come from AppPaths.
    	AppPaths.copyDefaultFiles();
    	
        Properties prop=LibFile.readProperties(AppPaths.log4jFile);
        // Points the rolling file appender at AppPaths.logFile before configuring log4j, so the
        // logger created next writes there.
        prop.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
        PropertyConfigurator.configure(prop);
        logger=LoggerFactory.getLogger(this.getClass()); 
        
        config=Account.getInstance();
        // quietMode makes ShutdownHook.run return at once, so this window leaves DNS settings
        // untouched.
        config.quietMode=true;
        
        signal=SignalClient.getInstance();
        
        initComponents();
        this.setResizable(false);
        
        serverField.setText(config.serverList);
        tokenField.setText(config.token);
        
	    this.setTitle(AppPaths.readAppName());
	    this.setIconImage(new ImageIcon(AppPaths.iconFile).getImage());
    }

    /**
     * Creates the fields, labels and four buttons and attaches to each a listener object built
     * with this frame. It then lays them out with GroupLayout, and pack sizes the frame from the
     * preferred widths given.
     */
    private void initComponents() {
        serverField=new JTextField();
        tokenField=new JTextField();
        ipLabel=new JLabel();
        tokenLabel=new JLabel();
        testButton=new JButton();
        startButton=new JButton();
        stopButton=new JButton();
        saveButton=new JButton();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Setup");
        setLocation(new Point(50, 50));

        serverField.setBorder(BorderFactory.createEtchedBorder());
        serverField.addFocusListener(new MainFocusLostAdapter(this));
        serverField.addActionListener(new MainActionListener(this));

        tokenField.setBorder(BorderFactory.createEtchedBorder());
        tokenField.addFocusListener(new MainSecondFocusLostAdapter(this));
        tokenField.addActionListener(new MainSecondActionListener(this));

        ipLabel.setText("Server IP");

        tokenLabel.setText("Login Token");

        testButton.setText("Test");
        testButton.addActionListener(new MainDirectActionListener(this));

        startButton.setText("Start");
        startButton.addActionListener(new StartActionForwarder(this));

        stopButton.setText("Stop");
        stopButton.addActionListener(new StopActionForwarder(this));

        saveButton.setText("Save");
        saveButton.addActionListener(new SaveActionForwarder(this));

        GroupLayout layout=new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(ipLabel)
                            .addComponent(tokenLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(serverField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tokenField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                        .addGap(11, 11, 11))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(startButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(stopButton, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(48, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ipLabel)
                    .addComponent(serverField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tokenLabel)
                    .addComponent(tokenField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(testButton)
                    .addComponent(startButton)
                    .addComponent(stopButton)
                    .addComponent(saveButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Left empty: pressing Enter in a field or leaving it triggers nothing, and input is only
     * checked on Save, Test or Start.
     */
    void onServerAction(ActionEvent event) {
    }

    void onTokenAction(ActionEvent event) {
    }

    void onServerFocusLost(FocusEvent event) {
    }

    void onTokenFocusLost(FocusEvent event) {
    }

    final void onSaveClicked(ActionEvent event) {
    	saveConfig();
    }

    /**
     * On macOS, unloads the launchd job and polls the local port ten times at 300 ms. If any poll
     * finds it closed, Stopped is shown. Other platforms do nothing.
     */
    final void onStopClicked(ActionEvent event) {
    	if(Lib.isMacOs()) {
			Lib.systemOutput(new String[]{"/bin/launchctl", "unload", "-w", AppPaths.plistFile});
			
			boolean isRunning=true;
			int i=0;
			while(i++<10) {
				Lib.sleep(300);
				if(!LibNet.isLocalPortOpen(Constants.LOCAL_PROXY_PORT)) {
					isRunning=false;
				}
			}
			if(!isRunning) {
	    	    JOptionPane.showMessageDialog(this, "Stopped!");
			} else {
	    	    JOptionPane.showMessageDialog(this, "Failed to stop!");
			}
    	}
    }

    /**
     * Saves first and returns if validation or writing fails. On macOS it loads the launchd job
     * both directly and through sudo, then polls the port ten times at 300 ms, about three seconds
     * in all. Any poll that finds the port open counts as started.
     */
    final void onStartClicked(ActionEvent event) {
    	if(saveConfig()==false) return;
    	
    	if(Lib.isMacOs()) {			
			Lib.systemOutput(new String[]{"/bin/launchctl", "load", "-w", AppPaths.plistFile});
			Lib.systemOutput(new String[]{"/usr/bin/sudo", "/bin/launchctl", "load", "-w", AppPaths.plistFile});
			
			// Diagnostic output: working directory, its listing, and whether launchctl and the jar
			// file exist.
			System.out.println(Lib.systemOutput(new String[]{"pwd"}));
			System.out.println(Lib.systemOutput(new String[]{"/bin/ls"}));
			
			System.out.println(LibFile.isFile("/bin/launchctl"));
			System.out.println(LibFile.isFile("./norderia.jar"));

			boolean isRunning=false;
			int i=0;
			while(i++<10) {
				Lib.sleep(300);
				if(LibNet.isLocalPortOpen(Constants.LOCAL_PROXY_PORT)) {
					isRunning=true;
				}
			}
			if(isRunning) {
	    	    JOptionPane.showMessageDialog(this, "Started!");
			} else {
	    	    JOptionPane.showMessageDialog(this, "Failed to start!");
			}
    	}
    }

    final void onTestClicked(ActionEvent event) {
    	if(saveConfig()) {
    		runConnectionTest();
    	}
    }

    private boolean isValidServerList(String serverListText) {
		String[] arr=serverListText.split(",");
		for(String s : arr) {
			s=s.trim();
			if(Lib.isEmpty(s) || s.contains("/")) return false;
		}
		return true;
    }
    
    /**
     * Trims both fields in place so the saved values match what is shown; on failure it tells the
     * user and focuses the offending field.
     */
    private boolean validateInput() {
    	serverField.setText(serverField.getText().trim());
    	tokenField.setText(tokenField.getText().trim());
    	
    	if(isValidServerList(serverField.getText())==false) {
    	    JOptionPane.showMessageDialog(this, "Invalid server IP!");
    	    serverField.requestFocus();
    	    return false;
    	}
    	
    	if(Account.isValidToken(tokenField.getText())==false) {
    	    JOptionPane.showMessageDialog(this, "Invalid login token!");
    	    tokenField.requestFocus();
    	    return false;
    	}
    	
    	return true;
    }
    
    private boolean saveConfig() {
    	if(validateInput()==false) return false;
		logger.debug("Saving config.");
		
		// Reads the existing properties first so keys other than server and token survive the
		// rewrite.
		Properties prop=LibFile.readProperties(AppPaths.cfgFile);
		prop.put("server", serverField.getText());
		prop.put("token", tokenField.getText());
		if(LibFile.writeProperties(AppPaths.cfgFile, prop)==false) {
    	    JOptionPane.showMessageDialog(this, "Couldn't save the config values! Might be a permission problem.");
    	    return false;
		}
		
		// Reloads Account and ServerState so later calls such as runConnectionTest use the new
		// values.
		config.loadProperties();
		ServerState.getInstance().refreshServers();
		return true;
    }
    
    /**
     * Checks each server in turn and stops at the first connection error, login error, or TCP/443
     * port not open within 2000 ms. Failures of trustAllSsl are ignored.
     */
    public void runConnectionTest() {
		try {Main.trustAllSsl();} catch(Exception e) {}		

		for(String ip : config.getServers()) {
	    	// Only the connection and login error codes of pingDomain stop the test; any other
	    	// result moves on to the port check.
	    	int retval=signal.pingDomain(ip, "ping.signal.dnsgate.example");
	    	if(retval==SignalClient.RESULT_CONNECTION_ERROR) {
	    		JOptionPane.showMessageDialog(this, "Connection error! IP = " + ip);
	    		return;
	    	} else if(retval==SignalClient.RESULT_LOGIN_ERROR) {
	    		JOptionPane.showMessageDialog(this, "Login error! IP = " + ip);
	    		return;
	    	}
			
			if(LibNet.isPortOpen(ip, 443, 2000)==false) {
	    		JOptionPane.showMessageDialog(this, "TCP/443 port not open! IP = " + ip);
	    		return;				
			}
		}		

		int version=signal.fetchServerVersion();		
		// A version of 0 or less is not judged; a positive one below Constants.MIN_SERVER_VERSION
		// ends the program after the message.
		if(version>0 && version<Constants.MIN_SERVER_VERSION) {
    		JOptionPane.showMessageDialog(this, "Server version, " + version + " too low!.");
    		System.exit(-1);
		}			
		
		JOptionPane.showMessageDialog(this, "Test succeed!");
    }
    
    /**
     * Selects the Nimbus look and feel when installed, logging any failure and keeping the
     * default. It then passes GuiLauncher to EventQueue.invokeLater so it runs on the event
     * dispatch thread.
     */
    public static void main(String[] args) {
        try {
            for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch(ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch(InstantiationException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch(UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new GuiLauncher());
    }
}
