/*
 * Builds the upgrade screen, which offers purchase buttons to users without Prime status and shows
 * the expiry date and a donation button to users who have it. Static price fields are filled
 * through updatePrices and shared by every instance. The constructor reads those fields once to
 * build buttons and labels, so prices set later only appear on a newly built screen. On each show,
 * a dialog describing the discount is raised when the user is not Prime and isOnSale reports a
 * discount. render draws the stage and, when Dashboard's streak check is true, an animation above
 * the lifetime button.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.FocusManager;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.misato.srs.widget.Chart;
import com.misato.srs.widget.TopMenu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PrimeScreen implements Screen {

    // ===== Vars =====
    private Stage stage;
    /**
     * Separate batch for drawing the animation on top of the stage after stage.draw() has run.
     */
    private SpriteBatch batch;

    /**
     * Created once in createTransactionButtons and placed into whichever table the constructor
     * builds, so their listeners and labels are shared by both layouts.
     */
    private VisTextButton tbSub, tbLifetime, tbCustomDonation;

    /**
     * All amounts below are in cents, as convertToDollar divides by 100; they stay zero until
     * updatePrices runs.
     */
    private static String saleMessage = "";
    private static int subscriptionPrice= 0;
    private static int subscriptionPriceDiscounted = 0;
    private static int subscriptionInterval = 0;
    private static int lifetimePrice = 0;
    private static int lifetimePriceDiscounted = 0;
    /**
     * Stays null until updatePrices; show only formats it when isOnSale is true, which needs the
     * prices to differ from their equal zero defaults.
     */
    private static Calendar discountExpires;

    private Animation<TextureRegion> animOrange;
    private final int animOrangeWidth = 150, animOrangeHeight = 150;
    /**
     * Accumulated animation time, advanced only on frames where the animation is drawn, so it
     * resumes where it stopped.
     */
    private float deltaOrange;

    // ===== Methods =====
    PrimeScreen() {
        VisTable tblMain = new VisTable(false);

        // Scaling.none with the current screen size makes one world unit one pixel at
        // construction; resize is empty, so the viewport is never updated afterwards.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        batch = new SpriteBatch();

        // Main.pngToAnimation is given the orange texture, the 150x150 frame size and a 0.2 frame
        // duration as arguments.
        animOrange = Main.pngToAnimation(Main.getAsset(Main.ORANGE_PATH, Texture.class, true), animOrangeWidth, animOrangeHeight, 0.2f);

        //region ===== Top menu =====
        TopMenu topMenu = new TopMenu(false) {
            @Override
            public void homeButton() {
                Dashboard.showOnScreen();
            }
        };
        tblMain.setFillParent(true);
        tblMain.align(Align.top);
        tblMain.add(topMenu.getTable()).padBottom(Main.getPPUY()).width(stage.getViewport().getWorldWidth()).row();
        //endregion

        //region ===== Widgets/Buttons =====
        createTransactionButtons();
        // The transaction buttons must exist before either table is built, since both tables add
        // tbSub, tbLifetime or tbCustomDonation.
        if (!Main.isPrime())
            tblMain.add(createNoPrimeTable()).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY();
        else
            tblMain.add(createIsPrimeTable()).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY();
        //endregion

        //region ===== Input processors =====
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Returns true for every key, so any key release is consumed here; only Escape or
                // Back leaves for the dashboard.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) Dashboard.showOnScreen();
                return true;
            }
        });
        //endregion

        stage.addActor(tblMain);
    }

    //region ===== Screen methods =====
    @Override
    public void show() {
        // Routes input to this stage each time the screen is shown, since other screens replace
        // the processor.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);

        // Runs on every show, so the sale dialog reappears each time a non-Prime user opens the
        // screen during a discount.
        if (!Main.isPrime() && isOnSale()) {
            // The [CR] and [] markup tags wrap the date so the label's font can color it and then
            // restore the previous color.
            String sDiscountExpires = "[CR]" + new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(discountExpires.getTime()) + "[]";
            String sLifetime = "";
            String sSub = "";
            String sPuffer = "";

            if (lifetimePrice != lifetimePriceDiscounted) {
                // Discount as a share of the full price, e.g. 5000 and 3750 cents give
                // 1250/5000*100 = 25; the int cast truncates, so 33.33 shows as 33.
                float lifetimeDiscountPercent = ((float) (lifetimePrice - lifetimePriceDiscounted) / (float) lifetimePrice) * 100f;

                sLifetime += "Lifetime is " + "[CR]" + (int) lifetimeDiscountPercent + "%[] off" + "\n";
                sLifetime += "until " + sDiscountExpires + "." + "\n";
                sLifetime += "Get it now for " + "[CR]" + "$" + convertToDollar(lifetimePriceDiscounted) + "[] instead of $" + convertToDollar(lifetimePrice) + ".";
            }

            if (subscriptionPriceDiscounted != subscriptionPrice) {
                float subDiscountPercent = ((float) (subscriptionPrice - subscriptionPriceDiscounted) / (float) subscriptionPrice) * 100f;

                sSub += "Subscriptions are " + "[CR]" + (int) subDiscountPercent + "%[] off" + "\n";
                sSub += "until " + sDiscountExpires + "." + "\n";
                // Unlike the per-month button text, this quotes the whole term, e.g. 300 cents per
                // month over an interval of 6 gives 1800 and "$18.00".
                sSub += "Get it now for " + "[CR]" + "$" + convertToDollar(subscriptionPriceDiscounted * subscriptionInterval) + "[] instead of $" + convertToDollar(subscriptionPrice * subscriptionInterval) + ".";
            }

            // The divider is added only when both the lifetime and the subscription paragraphs are
            // non-empty.
            if (!sLifetime.equals("") && !sSub.equals(""))
                sPuffer = "\n" + "---" + "\n";

            Dialogs.showOKDialog(stage, "Good News!", sLifetime + sPuffer + sSub);
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();

        if (Dashboard.isKonamiStreakOver9000()) {
            deltaOrange += delta;
            batch.begin();
            // Centers the 150-pixel frame horizontally over tbLifetime and sets its bottom edge on
            // the button's top edge, e.g. a button at x 100 with width 200 gives x 100 + 100 - 75
            // = 125.
            batch.draw(animOrange.getKeyFrame(deltaOrange, true), getStageLocation(tbLifetime).x + tbLifetime.getWidth() / 2 - animOrangeWidth / 2, getStageLocation(tbLifetime).y + tbLifetime.getHeight(), animOrangeWidth, animOrangeHeight);
            batch.end();
        }
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {}

    @Override
    public void dispose() {}
    //endregion

    // ===== Static methods =====
    static void init() {
        // Delegates fetching to RestClient.getPrimeDetails; until updatePrices is called, every
        // price is zero and isOnSale is false.
        RestClient.getPrimeDetails();
    }

    static void updatePrices(String message, int subPrice, int subDiscounted, int subInterval ,int ltPrice, int ltDiscounted, String sDiscountExpires) {
        saleMessage = message;
        subscriptionPrice = subPrice;
        subscriptionPriceDiscounted = subDiscounted;
        subscriptionInterval = subInterval;
        lifetimePrice = ltPrice;
        lifetimePriceDiscounted = ltDiscounted;
        // The expiry timestamp string is converted by Main.timestampToCalendar.
        discountExpires = Main.timestampToCalendar(sDiscountExpires);
    }

    static boolean isOnSale() {
        // True when either the lifetime or the subscription discounted price differs from its full
        // price.
        return lifetimePrice != lifetimePriceDiscounted || subscriptionPriceDiscounted != subscriptionPrice;
    }

    static String getSaleMessage() {
        return saleMessage;
    }

    //region ===== Prime page creation =====
    private Vector2 getStageLocation(Actor actor) {
        // Converts the actor's local origin, its bottom-left corner, into stage coordinates.
        return actor.localToStageCoordinates(new Vector2(0, 0));
    }

    private void createTransactionButtons() {
        // The subscription button shows the discounted price for a single month, e.g. 299 cents
        // reads "$2.99/mth".
        String support1 = "Subscribe" + "\n" + "$" + convertToDollar(subscriptionPriceDiscounted) + "/mth";
        String support2 = "Lifetime" + "\n" + "$" + convertToDollar(lifetimePriceDiscounted);

        tbSub = new VisTextButton(support1, Main.btnStyleX1p25);
        tbLifetime = new VisTextButton(support2, Main.btnStyleX1p25);
        tbCustomDonation = new VisTextButton("Buy me a" + "\n" + "coffee ♡");

        tbSub.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The flag passed to RestClient.openTransactionPage is false for a subscription
                // and true for lifetime, matching the two buttons.
                RestClient.openTransactionPage(false);
            }
        });

        tbLifetime.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                RestClient.openTransactionPage(true);
            }
        });

        tbCustomDonation.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                RestClient.openCustomDonationPage();
            }
        });
    }

    private VisTable createNoPrimeTable() {
        // Main table
        VisTable tblMain = new VisTable(false);
        VisTable tbl = new VisTable(false);
        VisTable tblButtons = new VisTable(false);

        // Labels
        VisLabel l0 = new VisLabel("Loving Misato?", Main.labelStyleX1p25);
        // Wrapping is turned on for l1 and l7 so their long text breaks within the cell width set
        // by fillX.
        VisLabel l1 = new VisLabel("Thanks for considering a Prime upgrade — it helps keep Misato running!", Main.labelStyleX1);
        // subscriptionInterval is read here at construction, so the months figure reflects the
        // values present when this screen was built.
        VisLabel l7 = new VisLabel("All payments are handled through PayPal.\nEvery subscription lasts " + subscriptionInterval + " months. We don't offer monthly plans. Subscriptions DO NOT auto-renew. When your Prime status ends, no need to panic — your content stays safe and you can regain access anytime by subscribing again.", Main.labelStyleX0p5);
        l1.setWrap(true);
        l7.setWrap(true);

        l0.setAlignment(Align.center);
        l1.setAlignment(Align.center);
        l7.setAlignment(Align.center);

        // Chart
        Chart chart = new Chart();
        chart.addTitleRow("Prime", "vs", "Standard");
        chart.addHeaderRow("Own Words & Phrases");
        chart.addRow("Unlimited", "", "10");
        chart.addHeaderRow("Practice Lists");
        chart.addRow("Yes", "", "No");
        chart.addHeaderRow("Vocab Notes Character Limit");
        chart.addRow("300", "", "150");
        chart.addHeaderRow("♡ Support Misato's Development ♡");
        chart.addRow(":D", "", ":/");

        // Main Table
        tbl.align(Align.top);

        tbl.add(l0).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.add(l1).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.addSeparator().padBottom(Main.getPPUY() * 0.5f);
        // The chart takes the remaining vertical space through expand and fill, pushing the
        // explanation text and buttons down.
        tbl.add(chart).expand().fill().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.addSeparator().padBottom(Main.getPPUY() * 0.5f);
        tbl.add(l7).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.addSeparator();

        // Buttons
        tblButtons.defaults().expandX().fillX().uniformX();
        // The defaults above give both buttons equal width through uniformX; the opposite paddings
        // leave a gap between them.
        tblButtons.add(tbSub).padRight(Main.getPPUY());
        tblButtons.add(tbLifetime).padLeft(Main.getPPUY()).row();

        // Main
        tblMain.align(Align.top);
        tblMain.add(tbl).expand().fill().padBottom(Main.getPPUY() * 0.5f).row();
        tblMain.add(tblButtons).expandX().fillX().padBottom(Main.getPPUY() * 0.5f);

        // Moves keyboard focus to the lifetime button so it starts as the focused purchase option.
        FocusManager.switchFocus(stage, tbLifetime);

        return tblMain;
    }

    private VisTable createIsPrimeTable() {
        Calendar primeUntil = Main.getIsPrimeUntil();

        // Strings
        String s1 = "[CR]" + new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(primeUntil.getTime()) + "[]";
        String s2 = "[CR]" + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(primeUntil.getTime()) + "[]";

        // An expiry in the year 2100 or later is treated as lifetime membership, which hides the
        // purchase buttons and shows the donation button.
        boolean isLifetimePrime = primeUntil.get(Calendar.YEAR) >= 2100;

        String s4;
        if (isLifetimePrime)
            s4 = "[CR]" + "Never — lifetime membership." + "[]";
        else
            s4 = s1 + " at " + s2 + " CET/CEST.";

        // Main table
        VisTable tblMain = new VisTable(false);
        VisTable tbl = new VisTable(false);
        VisTable tblButtons = new VisTable(false);

        // Labels
        VisLabel l1 = new VisLabel("Awesome — you're a Prime member!" + "\n" + "Thank you so much for your support.", Main.labelStyleX1);
        VisLabel l2 = new VisLabel("Your Prime status expires:" + "\n" + s4, Main.labelStyleX1);
        VisLabel l3 = new VisLabel("Got questions?", Main.labelStyleX1p25);
        VisLabel l4 = new VisLabel("Something unclear, a technical issue, or an idea to improve Misato? Send me an email at " + "[CR]" + "support@app.example" + "[]." + "\n\nI'd love to hear from you!\n- Alex", Main.labelStyleX1);
        l1.setWrap(true);
        l4.setWrap(true);

        l1.setAlignment(Align.center);
        l2.setAlignment(Align.center);

        // Main Table
        tbl.align(Align.top);

        tbl.add(l1).expandX().fillX().padBottom(Main.getPPUY()).row();
        tbl.add(l2).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.addSeparator().padBottom(Main.getPPUY() * 0.5f);
        tbl.add(l3).expandX().fillX().row();
        tbl.add(l4).expandX().fillX().row();
        // Empty expanding cell that takes the leftover height, keeping the text at the top and the
        // separator just above the buttons.
        tbl.add().expand().fill().padBottom(Main.getPPUY() * 0.5f).row();
        tbl.addSeparator();

        // Buttons
        if (!isLifetimePrime) {
            // Members with an end date can still extend through either purchase button, which are
            // sized equally by uniformX.
            tblButtons.add(tbSub).expandX().fillX().uniformX().padRight(Main.getPPUY()).padBottom(0.5f * Main.getPPUY());
            tblButtons.add(tbLifetime).expandX().fillX().uniformX().padLeft(Main.getPPUY()).padBottom(0.5f * Main.getPPUY()).row();
            FocusManager.switchFocus(stage, tbLifetime);
        } else {
            // Lifetime members see only the donation button, which then takes keyboard focus.
            tblButtons.add(tbCustomDonation).expandX().fillX().padBottom(0.5f * Main.getPPUY());
            FocusManager.switchFocus(stage, tbCustomDonation);
        }

        // Main
        tblMain.align(Align.top);
        tblMain.add(tbl).expand().fill().padBottom(Main.getPPUY()).row();
        tblMain.add(tblButtons).expandX().fillX().padBottom(0.5f * Main.getPPUY());

        return tblMain;
    }
    //endregion

    //region ===== Utilities =====
    private String convertToDollar(int cents) {
        float dollar = cents / 100f;

        // Locale.US fixes the decimal point and two places, e.g. 1999 cents becomes "19.99"
        // whatever the device locale.
        return String.format(Locale.US, "%.2f", dollar);
    }
    //endregion
}
