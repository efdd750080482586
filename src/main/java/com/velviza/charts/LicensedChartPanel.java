/*
 * Wraps a chart component in a panel whose content depends on the license status of the task list
 * found under "evTaskList" in the environment map. With a valid license the chart is shown, with
 * an optional clickable footer below it. Otherwise the chart sits under a white scrim that fades
 * in, with a clickable message on top; the three are stacked in a JLayeredPane and positioned by
 * ScrimPanelLayout. While the chart is hidden and the panel is displayed, it listens for added
 * licenses and rebuilds itself on the event thread. Mouse listeners added to the panel are
 * forwarded to the chart component.
 */
package com.velviza.charts;

import com.velviza.license.LicenseEvent;
import com.velviza.license.LicenseListener;
import com.velviza.license.LicenseManager;
import com.velviza.license.LicenseStatus;
import com.velviza.license.LicenseUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.Browser;
import net.sourceforge.processdash.ui.lib.WrappingHtmlLabel;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

import org.jfree.chart.axis.Axis;

public class LicensedChartPanel extends JPanel implements LicenseListener {

    private Component chartComponent;

    private Map environment;

    private LicenseStatus licenseStatus;

    /**
     * True after hideChartShowMessage, false after showChartWithFooter; addNotify reads it to
     * decide whether to listen for licenses.
     */
    private boolean chartIsHidden;

    public LicensedChartPanel(Component chartComponent, Map env) {
        super(new BorderLayout(0, 5));
        setBorder(BorderFactory.createEmptyBorder());
        this.chartComponent = chartComponent;
        this.environment = env;
        // licenseStatus is still null here, so the equality check in configureAppearance fails and
        // the first layout is always built.
        this.configureAppearance();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Only a hidden chart needs license events, since a new license could unlock it;
        // removeNotify unregisters unconditionally, which is harmless when not registered.
        if (chartIsHidden)
            LicenseManager.getInstance().addLicenseListener(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        LicenseManager.getInstance().removeLicenseListener(this);
    }


    public void licenseAdded(LicenseEvent e) {
        // The rebuild is posted to the Swing event dispatch thread because it adds and removes
        // components.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                configureAppearance();
            }});
    }

    /**
     * Redirected so that callers' listeners receive clicks on the chart itself rather than on this
     * wrapper panel.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        chartComponent.addMouseListener(l);
    }

    @Override
    public synchronized void removeMouseListener(MouseListener l) {
        chartComponent.removeMouseListener(l);
    }

    private void configureAppearance() {
        LicenseStatus newStatus = getLicenseStatus();
        // Skips a rebuild when the status is unchanged, so repeated license events leave the
        // current components and scrim animation alone.
        if (newStatus.equals(licenseStatus))
            return;

        licenseStatus = newStatus;
        // Every rebuild starts from an empty panel, then adds either the chart-with-footer
        // arrangement or the layered arrangement.
        removeAll();
        String message = LicenseUtils.getBriefDescription(licenseStatus,
            ChartLicenseUtils.CHART_RESOURCES);
        if (licenseStatus.isValid()) {
            showChartWithFooter(message);
        } else {
            hideChartShowMessage(message);
        }
        // revalidate makes the new component tree get laid out.
        revalidate();
    }

    private LicenseStatus getLicenseStatus() {
        EVTaskList tl = (EVTaskList) environment.get("evTaskList");
        return ChartLicenseUtils.getLicenseStatusForTaskList(tl);
    }

    private void showChartWithFooter(String footer) {
        chartIsHidden = false;
        // Zero-height struts fill the NORTH and, when there is no footer, the SOUTH slots; the
        // chart occupies CENTER.
        add(Box.createVerticalStrut(0), BorderLayout.NORTH);
        add(chartComponent, BorderLayout.CENTER);

        // A null or whitespace-only footer gets no label at all.
        if (footer == null || footer.trim().length() == 0) {
            add(Box.createVerticalStrut(0), BorderLayout.SOUTH);

        } else {
            JLabel label = new JLabel(footer, JLabel.CENTER);
            label.setFont(Axis.DEFAULT_AXIS_LABEL_FONT);
            label.setBorder(FOOTER_BORDER);
            // The footer links to the about page by default. A GRACE status tints the label red,
            // and a TRIAL status tints it green and links to the install page instead.
            String href = "/extras/license/about";
            if (licenseStatus.getStatus() == LicenseStatus.Status.GRACE) {
                label.setBackground(GRACE_PERIOD_HIGHLIGHT);
                label.setOpaque(true);
            } else if (licenseStatus.getStatus() == LicenseStatus.Status.TRIAL) {
                label.setBackground(TRIAL_PERIOD_HIGHLIGHT);
                label.setOpaque(true);
                href = "/extras/license/install";
            }
            // The Hyperlink is kept alive by the listener it registers on the label; the object
            // itself need not be stored.
            new Hyperlink(href, label);
            add(label, BorderLayout.SOUTH);
        }
    }

    private void hideChartShowMessage(String message) {
        chartIsHidden = true;

        JLayeredPane layeredPane = new JLayeredPane();

        ScrimPanelLayout layout = new ScrimPanelLayout();
        layeredPane.setLayout(layout);

        // Each component is registered with the layout under its role name, given a layer (chart
        // 0, scrim 1, message 2) and then added, so the message paints above the scrim and the
        // scrim above the chart.
        layout.addLayoutComponent(MAIN_COMP, chartComponent);
        layeredPane.setLayer(chartComponent, 0);
        layeredPane.add(chartComponent);

        // The message is escaped first, then "[[" and "]]" become a bold link, so "see [[Install]]
        // now" renders with Install as the link text.
        String html = HTMLUtils.escapeEntities(message);
        html = StringUtils.findAndReplace(html, "[[",
            "<a href='#' style='font-weight:bold'>");
        html = StringUtils.findAndReplace(html, "]]", "</a>");
        final WrappingHtmlLabel label = new WrappingHtmlLabel(html);
        label.setFont(label.getFont().deriveFont(Font.ITALIC, 14));
        // Makes the HTML label use the font set on the component instead of its own stylesheet
        // default.
        label.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,
            Boolean.TRUE);
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        layout.addLayoutComponent(LABEL_COMP, label);
        layeredPane.setLayer(label, 2);
        layeredPane.add(label);

        ScrimPanel scrim = new ScrimPanel(label);
        layout.addLayoutComponent(SCRIM_COMP, scrim);
        layeredPane.setLayer(scrim, 1);
        layeredPane.add(scrim);

        // Clicks on either the scrim or the message open the install page.
        new Hyperlink("/extras/license/install", scrim, label);

        add(layeredPane, BorderLayout.CENTER);
    }

    private class Hyperlink extends MouseAdapter {
        private String href;
        /**
         * Gives each component a hand cursor and registers this listener on it, so one instance
         * serves several components.
         */
        public Hyperlink(String href, Component... cc) {
            this.href = href;
            for (Component c : cc) {
                c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                c.addMouseListener(this);
            }
        }
        @Override
        public void mouseClicked(MouseEvent e) {
            Browser.launch(href);
        }
    }

    private class ScrimPanel extends JPanel implements ActionListener {

        private Component label;
        /**
         * Counts timer ticks from 0; values below SCRIM_FADE_STEPS pick an intermediate alpha in
         * getPaint.
         */
        private int fadeStep;
        private Timer fadeTimer;

        public ScrimPanel(Component label) {
            this.label = label;
            this.fadeStep = 0;
            // 500 ms split into 10 steps gives a tick every 50 ms.
            this.fadeTimer = new Timer(SCRIM_FADE_TIME / SCRIM_FADE_STEPS, this);
            // The label starts almost fully transparent (alpha 1) and is made opaque white only
            // when the fade ends.
            label.setBackground(new Color(Color.WHITE.getRed(),
                    Color.WHITE.getGreen(), Color.WHITE.getBlue(), 1));
            setOpaque(false);
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // The fade starts only the first time the scrim is displayed; once ticks have run,
            // re-adding the scrim does not restart it.
            if (fadeStep == 0)
                fadeTimer.start();
        }

        @Override
        public boolean contains(int x, int y) {
            // Every point inside the bounds counts as a hit, so clicks anywhere on the scrim reach
            // its Hyperlink listener.
            return (x >= 0 && x < getWidth() && y >= 0 && y< getHeight());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Without Graphics2D no translucent paint is available, so the scrim jumps straight to
            // solid white and the animation stops.
            if (g instanceof Graphics2D)
                ((Graphics2D) g).setPaint(getPaint());
            else {
                g.setColor(Color.WHITE);
                label.setBackground(Color.WHITE);
                fadeTimer.stop();
            }

            g.fillRect(0, 0, getWidth(), getHeight());
        }

        private Paint getPaint() {
            if (fadeStep < SCRIM_FADE_STEPS) {
                // Integer arithmetic: step 0 gives 20, step 5 gives 20 + 220*5/10 = 130, and step
                // 9 gives 218.
                int alpha = ALPHA_MIN + (ALPHA_MAX-ALPHA_MIN) * fadeStep
                        / SCRIM_FADE_STEPS;
                return new Color(255, 255, 255, alpha);
            } else {
                // From step 10 on, the fixed ALPHA_MAX paint is returned.
                return FINAL_PAINT;
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Ticks seen with fadeStep 0 through 9 repaint (fadeStep becomes 1 through 10). The
            // next tick finds 10, so it whitens the label and stops the timer, leaving fadeStep at
            // 11.
            if (fadeStep++ < SCRIM_FADE_STEPS)
                repaint();
            else {
                label.setBackground(Color.WHITE);
                fadeTimer.stop();
            }
        }

    }

    private class ScrimPanelLayout implements LayoutManager {

        private Component main;

        private Component scrim;

        private Component label;

        public void addLayoutComponent(String name, Component comp) {
            // Names are compared by identity, so only the MAIN_COMP, SCRIM_COMP and LABEL_COMP
            // constants are recognised; any other string throws.
            if (name == MAIN_COMP) {
                main = comp;
            } else if (name == SCRIM_COMP) {
                scrim = comp;
            } else if (name == LABEL_COMP) {
                label = comp;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Nothing is removed; the three slots keep whatever was last registered.
         */
        public void removeLayoutComponent(Component comp) {}


        public void layoutContainer(Container parent) {
            int w = parent.getWidth();
            int h = parent.getHeight();

            // The chart and scrim both fill the whole container. All three slots must have been
            // registered before layout, or these calls fail.
            main.setBounds(0, 0, w, h);
            scrim.setBounds(0, 0, w, h);

            // give the label a reasonable width, no wider than the chart.
            int lw = Math.min(Math.min(w, Math.max(150, w - 80)), 400);
            // Examples: w=600 gives lw=400 and lx=100; w=300 gives lw=220 and lx=40; w=100 gives
            // lw=100 and lx=0.
            int lx = Math.max(0, (w - lw) / 2);

            // determine an appropriate height for the label. For short texts,
            // the label will be only as tall as necessary to hold the text; for
            // long texts, it will use all the available vertical space.
            label.setBounds(0, 0, lw, h);
            // The label is first given its final width and full height, so its preferred height
            // reflects text wrapped at lw. For example, h=300 with a preferred height of 80 gives
            // lh=80 and ly=110.
            int lh = Math.min(h, label.getPreferredSize().height);
            int ly = Math.max(0, (h - lh) / 2);

            // set the final location of the label.
            label.setBounds(lx, ly, lw, lh);
        }

        /**
         * Minimum and preferred sizes follow the chart alone, so the overlay does not change how
         * much room the panel asks for.
         */
        public Dimension minimumLayoutSize(Container parent) {
            return main.getMinimumSize();
        }

        public Dimension preferredLayoutSize(Container parent) {
            return main.getPreferredSize();
        }

    }


    private static final Border FOOTER_BORDER =
        BorderFactory.createBevelBorder(BevelBorder.RAISED);

    private static final Color TRIAL_PERIOD_HIGHLIGHT =
        new Color(200, 255, 200);

    private static final Color GRACE_PERIOD_HIGHLIGHT =
        new Color(255, 200, 200);

    private static final int ALPHA_MIN = 20; // = .078 * 255

    private static final int ALPHA_MAX = 240; // = .941 * 255

    /**
     * Shares the same alpha as the last fade step, so the end of the animation matches its final
     * frame.
     */
    private static final Paint FINAL_PAINT = new Color(255, 255, 255, ALPHA_MAX);

    private static final int SCRIM_FADE_TIME = 500; // in milliseconds

    private static final int SCRIM_FADE_STEPS = 10;

    /**
     * Role names used with ScrimPanelLayout.addLayoutComponent.
     */
    private static final String MAIN_COMP = "main";

    private static final String SCRIM_COMP = "scrim";

    private static final String LABEL_COMP = "label";

}
