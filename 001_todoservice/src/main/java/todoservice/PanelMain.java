/*
 * Builds the content of an undecorated window: a transparent title bar that drags the frame and
 * holds minimize and close labels, plus a panel with the service status, Start, Stop and Restart
 * buttons, a busy spinner, a Register link and company and version labels. Every position is
 * absolute under null layouts. Actions go to the frame held in GlobalFields.frameObj, which must
 * be set before any handler fires. Dragging works in two steps: a press stores the event in
 * pressed, and each drag stores currentEvent and moves the frame by their offset.
 */
package todoservice;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PanelMain extends javax.swing.JPanel {

    /**
     * Source images for the hover effect on the minimize and close labels, loaded from the same
     * resources as those labels' icons; they stay null if loading fails.
     */
    private BufferedImage imgmin;
    private BufferedImage imgclose;
    public MouseEvent pressed;
    public MouseEvent currentEvent;
    private Point location;

    public PanelMain() {
        try {
            imgmin=new GraphicsUtilities().loadCompatibleImage(getClass().getResource("/Image/minimize.png"));
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        try {
            imgclose=new GraphicsUtilities().loadCompatibleImage(getClass().getResource("/Image/Close.png"));
        } catch (IOException ie) { }
        initComponents();
    }

    /**
     * Shows or hides the busy spinner and paints it at once rather than queueing a repaint, so the
     * change is visible even while the calling thread stays busy.
     */
    public void setImage(boolean flag){
        if(flag){
            lblspinner.setVisible(true);
            lblspinner.paintImmediately(lblspinner.getVisibleRect());
        }
        else{
            lblspinner.setVisible(false);
            lblspinner.paintImmediately(lblspinner.getVisibleRect());
        }
    }

    /**
     * Moves the frame so the pointer keeps the offset it had at the press: with the frame at (100,
     * 50), a press at (20, 10) and a drag at (35, 12), the frame goes to (115, 52). Both events
     * use the pressed component's coordinates, which move with the frame, so each step adds only
     * the new pointer movement.
     */
    private void SetFramePosition() {

        // Passing location lets getLocation reuse the point; on the first call it is null and a
        // new Point is returned.
        location = GlobalFields.frameObj.getLocation(location);
        int x1=location.x - pressed.getX() + currentEvent.getX();
        int y1=location.y - pressed.getY() + currentEvent.getY();

        GlobalFields.frameObj.setLocation(x1,y1);
        try
        {
            // Pauses 40 ms after each move on the thread that delivered the drag event, which
            // paces how often the frame moves.
            Thread.sleep(40);
        }
        catch(Exception e) {}
    }

    /**
     * Sets fixed coordinates and sizes for every component; jPanel2 sits below the 30-pixel title
     * bar jPanel3.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        lblregister = new JLabel();
        lblversion = new javax.swing.JLabel();
        lblcompany = new javax.swing.JLabel();
        Status = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        start = new javax.swing.JButton();
        stop = new javax.swing.JButton();
        restart = new javax.swing.JButton();
        lblspinner = new JLabel();
        jPanel3 = new javax.swing.JPanel();
        lblclose = new javax.swing.JLabel();
        lblmin = new javax.swing.JLabel();
        lblsep = new javax.swing.JLabel();
        title = new javax.swing.JLabel();

        setBackground(new java.awt.Color(76, 76, 76));
        // With a null layout, jPanel2 and jPanel3 show only because of their setBounds calls;
        // without them they would have zero size.
        setLayout(null);

        jPanel2.setBackground(new java.awt.Color(237, 237, 237));
        jPanel2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        jPanel2.setLayout(null);

        lblregister.setFont(new java.awt.Font("Verdana", 0, 11));
        lblregister.setText("Register");
        lblregister.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblregisterMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                lblregisterMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                lblregisterMouseExited(evt);
            }
        });
        jPanel2.add(lblregister);
        lblregister.setBounds(175, 3, 60, 20);

        lblversion.setFont(new java.awt.Font("Verdana", 0, 11));
        lblversion.setHorizontalAlignment(SwingConstants.CENTER);
        jPanel2.add(lblversion);
        lblversion.setBounds(20, 250, 200, 20);

        lblcompany.setFont(new java.awt.Font("Verdana", 0, 11));
        lblcompany.setHorizontalAlignment(SwingConstants.CENTER);
        jPanel2.add(lblcompany);
        lblcompany.setBounds(20, 225, 200, 20);

        Status.setFont(new java.awt.Font("Verdana", 0, 11));
        Status.setHorizontalAlignment(SwingConstants.LEFT);
        Status.setHorizontalTextPosition(SwingConstants.LEFT);
        jPanel2.add(Status);
        Status.setBounds(75, 155, 100, 20);

        jLabel2.setFont(new java.awt.Font("Verdana", 0, 11));
        jLabel2.setText("Status :");
        jPanel2.add(jLabel2);
        jLabel2.setBounds(20, 155, 50, 20);

        // Icons come from the classpath; getResource returns null for a missing file, and the
        // ImageIcon constructor then throws.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/ToToDo_128.png")));
        jPanel2.add(jLabel1);
        jLabel1.setBounds(70, 27, 128, 120);

        start.setFont(new java.awt.Font("Verdana", 0, 11));
        start.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/binstart.png")));
        start.setText("Start");
        start.setFocusPainted(false);
        start.setMargin(new java.awt.Insets(2, 2, 2, 2));
        start.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startActionPerformed(evt);
            }
        });
        jPanel2.add(start);
        start.setBounds(7, 190, 75, 25);

        stop.setFont(new java.awt.Font("Verdana", 0, 11));
        stop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/stop.png")));
        stop.setText("Stop");
        stop.setFocusPainted(false);
        stop.setMargin(new java.awt.Insets(2, 2, 2, 2));
        stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopActionPerformed(evt);
            }
        });
        jPanel2.add(stop);
        stop.setBounds(87, 190, 75, 25);

        restart.setFont(new java.awt.Font("Verdana", 0, 11));
        restart.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/restart.png")));
        restart.setText("Restart");
        restart.setFocusPainted(false);
        restart.setMargin(new java.awt.Insets(2, 2, 2, 2));
        restart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restartActionPerformed(evt);
            }
        });
        jPanel2.add(restart);
        restart.setBounds(167, 190, 75, 25);

        // Shown and hidden later by setImage.
        lblspinner.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/orange_on_grey_spinner.gif")));
        jPanel2.add(lblspinner);
        lblspinner.setBounds(190, 160, 18, 18);

        add(jPanel2);
        jPanel2.setBounds(5, 35, 250, 275);

        // Transparent, so the dark panel background shows behind the title and window labels.
        jPanel3.setOpaque(false);
        jPanel3.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jPanel3MousePressed(evt);
            }
        });
        jPanel3.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                jPanel3MouseDragged(evt);
            }
        });
        jPanel3.setLayout(null);

        lblclose.setBackground(new java.awt.Color(76, 76, 76));
        lblclose.setHorizontalAlignment(SwingConstants.CENTER);
        lblclose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/Close.png")));
        lblclose.setVerticalAlignment(SwingConstants.TOP);
        lblclose.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblcloseMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                lblcloseMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                lblcloseMouseExited(evt);
            }
        });
        jPanel3.add(lblclose);
        lblclose.setBounds(210, 0, 40, 20);

        lblmin.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/minimize.png")));
        lblmin.setVerticalAlignment(SwingConstants.TOP);
        lblmin.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblminMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                lblminMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                lblminMouseExited(evt);
            }
        });
        jPanel3.add(lblmin);
        lblmin.setBounds(182, 0, 26, 20);

        lblsep.setHorizontalAlignment(SwingConstants.LEFT);
        lblsep.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Image/sep.gif")));
        lblsep.setVerticalAlignment(SwingConstants.TOP);
        lblsep.setVerticalTextPosition(SwingConstants.TOP);
        jPanel3.add(lblsep);
        lblsep.setBounds(208, 0, 2, 20);

        title.setFont(new java.awt.Font("Verdana", 1, 11));
        title.setForeground(new java.awt.Color(255, 255, 204));
        title.setText("ToToDo Server");
        title.setToolTipText("");
        // The title label has its own mouse listeners, so presses and drags over it reach the
        // label instead of jPanel3. It feeds the same pressed and currentEvent fields, so dragging
        // works from either.
        title.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                titleMousePressed(evt);
            }
        });
        title.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                titleMouseDragged(evt);
            }
        });
        jPanel3.add(title);
        title.setBounds(5, 3, 130, 25);

        add(jPanel3);
        jPanel3.setBounds(2, 0, 250, 30);
    }
    /**
     * Opens the registration form through the shared frame.
     */
    private void lblregisterMouseClicked(MouseEvent evt) {
       GlobalFields.frameObj.showRegistrationForm();
    }

    /**
     * A hand cursor makes the plain text label read as a link.
     */
    private void lblregisterMouseEntered(MouseEvent evt) {
        lblregister.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void lblregisterMouseExited(MouseEvent evt) {
        lblregister.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Only the status text changes before ServiceStart is created; unlike stop, the buttons stay
     * enabled.
     */
    private void startActionPerformed(java.awt.event.ActionEvent evt) {
        Status.setText("Processing....");
        new ServiceStart();
    }

    private void stopActionPerformed(java.awt.event.ActionEvent evt) {
        Status.setText("Processing....");
        // All three buttons are disabled so the action cannot be repeated mid-stop; nothing in
        // this panel enables them again.
        start.setEnabled(false);
        stop.setEnabled(false);
        restart.setEnabled(false);
        new ServiceStop();
    }

    /**
     * Restart goes through the frame and, unlike start and stop, leaves the status text as it is.
     */
    private void restartActionPerformed(java.awt.event.ActionEvent evt) {
        GlobalFields.frameObj.Restart();
    }

    private void lblcloseMouseClicked(MouseEvent evt) {
        // Acts only when the left button is among the event's modifiers.
        if((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
            GlobalFields.frameObj.ExitFrame();
        }
    }

    private void lblcloseMouseEntered(MouseEvent evt) {
        // isImage false selects the four-band 1.2 scaling; isAqua has no effect on that path.
        new ImageBrightness().increaseImageBrightness(lblclose, imgclose,false,true);
    }

    private void lblcloseMouseExited(MouseEvent evt) {
        new ImageBrightness().decreaseImageBrightness(lblclose, imgclose);
    }

    private void lblminMouseClicked(MouseEvent evt) {
        if((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
            // Minimizes the frame instead of closing it.
            GlobalFields.frameObj.setState(Frame.ICONIFIED);
        }
    }

    private void lblminMouseEntered(MouseEvent evt) {
        new ImageBrightness().increaseImageBrightness(lblmin, imgmin,false,true);
    }

    private void lblminMouseExited(MouseEvent evt) {
        new ImageBrightness().decreaseImageBrightness(lblmin, imgmin);
    }

    /**
     * Keeps the press as the reference point for the drags that follow.
     */
    private void jPanel3MousePressed(MouseEvent evt) {
        pressed = evt;
    }

    private void jPanel3MouseDragged(MouseEvent evt) {
        currentEvent = evt;
        SetFramePosition();
    }

    private void titleMousePressed(MouseEvent evt) {
        pressed = evt;
    }

    private void titleMouseDragged(MouseEvent evt) {
        currentEvent = evt;
        SetFramePosition();
    }
    /**
     * Assigned in initComponents; the non-private fields, such as Status and the three buttons,
     * can be changed from other classes in the package.
     */
    protected JLabel Status;
    public JLabel lblcompany;
    public JLabel lblversion;
    public JPanel jPanel2;
    private JPanel jPanel3;
    private javax.swing.JLabel jLabel1;
    protected javax.swing.JLabel jLabel2;
    private JLabel lblspinner;
    public JLabel lblclose;
    public JLabel lblmin;
    public JLabel lblregister;
    public JLabel lblsep;
    protected JButton restart;
    protected JButton start;
    protected JButton stop;
    private JLabel title;

}
