/*
 * Builds and shows modal scene2d dialogs (OK, confirm, hint, text input and error) on the stage
 * returned by Main.getDialogStage(), and reports the user's choice through small abstract adapter
 * classes. Each dialog constructor records the caller's stage, hands Gdx input and Main's current
 * stage to the dialog stage, lays out its label, field and buttons, attaches listeners and then
 * shows itself. Its close() reverses that hand-over. Keyboard shortcuts are mapped onto buttons by
 * firing a synthetic touch down and touch up, so a key press and a tap run the same click handler.
 * The hint dialog is a confirm dialog with relabelled buttons.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.misato.srs.widget.TextField;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Dialogs {

	/**
	 * Title of every dialog opened through showErrorDialog. ErrorDialog applies the title padding
	 * unconditionally, which matches what the other dialogs do for any non-empty title.
	 */
	private static final String TITLE_ERROR = "Oops";

	// extra width added to each dialog button
	private static final float BTN_SPACING = 0;

	// scaled up padding for dialog title and content
	private static final float PAD_TOP_TITLE   = Main.getPPUY() * 1.5f;
	/**
	 * These padding values are computed once, when Dialogs is first initialised, so Main.getPPUY()
	 * must already return its final value by then; a later change is not picked up.
	 */
	private static final float PAD_TOP_CONTENT = Main.getPPUY() * 1.5f;

	// padding above and below the button row
	private static final float PAD_TOP_BUTTON    = Main.getPPUY() / 2f;
	private static final float PAD_BOTTOM_BUTTON = Main.getPPUY() / 2f;

	/**
	 * Passes a null adapter, and OKDialog checks for it, so pressing OK only closes the dialog.
	 */
	public static void showOKDialog( Stage stage, String title, String text ) {
		new OKDialog( stage, title, text, null );
	}

	public static void showOKDialog( Stage stage, String title, String text, OKAdapter adapter ) {
		new OKDialog( stage, title, text, adapter );
	}

	/**
	 * Maps the hint onto a confirm dialog: the first button ("OK") only closes the dialog, the
	 * second ("Hide this hint") calls adapter.hide(), and adapter.finished() follows either
	 * choice.
	 */
	public static void showHintDialog( Stage stage, String text, HintAdapter adapter ) {

		ConfirmAdapter confirmAdapter = new ConfirmAdapter() {

			@Override
			public void yes() {
				// nothing to do
			}

			@Override
			public void cancel() {
				adapter.hide();
			}

			@Override
			public void finished() {
				adapter.finished();
			}
		};

		// The order matters: index 0 labels the yes button and index 1 the cancel button. Y, 1 and
		// Enter therefore press "OK", while Escape, C and 2 press "Hide this hint".
		showConfirmDialog( stage, "Did you know...", text, new String[]{"OK", "Hide this hint"}, confirmAdapter );
	}

	public static void showErrorDialog( Stage stage, String text ) {
		new ErrorDialog( TITLE_ERROR, stage, text, null );
	}

	public static void showErrorDialog( Stage stage, String text, Exception e ) {
		new ErrorDialog( TITLE_ERROR, stage, text, e );
	}

	/**
	 * Uses the default "Yes"/"Cancel" labels and keeps the keyboard shortcuts enabled.
	 */
	public static void showConfirmDialog( Stage stage, String title, String text, ConfirmAdapter adapter ) {
		showConfirmDialog( stage, title, text, null, adapter, false );
	}

	public static void showConfirmDialog( Stage stage, String title, String text, String[] yesCancelButtonText, ConfirmAdapter adapter ) {
		showConfirmDialog( stage, title, text, yesCancelButtonText, adapter, false );
	}

	public static void showConfirmDialog( Stage stage, String title, String text, String[] yesCancelButtonText,
		ConfirmAdapter adapter, boolean disableKeyListener ) {
		new ConfirmDialog( stage, title, text, yesCancelButtonText, adapter, disableKeyListener );
	}

	/**
	 * Uses a character limit of -1 and turns password and kana modes off.
	 */
	public static void showInputDialog( Stage stage, String title, String text, InputAdapter adapter ) {
		new InputDialog( stage, title, text, -1, false, false, adapter );
	}

	public static void showInputDialog( Stage stage, String title, String text, int charLimit, InputAdapter adapter ) {
		new InputDialog( stage, title, text, charLimit, false, false, adapter );
	}

	public static void showInputDialog( Stage stage, String title, String text, int charLimit, boolean isPasswordInput,
		boolean isKanaOnlyInput, InputAdapter adapter ) {
		new InputDialog( stage, title, text, charLimit, isPasswordInput, isKanaOnlyInput, adapter );
	}

	/**
	 * All adapter callbacks run after the dialog's close(), so input and Main's current stage
	 * already point back at the caller's stage when they execute.
	 */
	public static abstract class OKAdapter {
		public abstract void ok();
	}

	public static abstract class HintAdapter {
		public void hide() {}

		public void finished(){}
	}

	/**
	 * For each dialog, exactly one of yes() or cancel() is called, always followed by finished();
	 * only yes() must be implemented.
	 */
	public static abstract class ConfirmAdapter {
		public abstract void yes();

		public void cancel() {}

		public void finished() {}
	}

	/**
	 * Receives either finished with the field's text, which may be empty, or cancel, never both.
	 */
	public static abstract class InputAdapter {
		public abstract void finished( String input );

		public void cancel() {}
	}

	/**
	 * Shows a prompt label next to a single text field, with confirm and cancel buttons. Enter
	 * confirms, and Escape or Back cancels.
	 */
	private static class InputDialog extends VisDialog {

		private final String BTN_FINISHED = "Confirm";
		private final String BTN_CANCEL = "Cancel";

		/**
		 * The stage that gets input back on close. Its viewport also sizes the text field.
		 */
		private final Stage parentStage;

		private VisLabel lText;
		private TextField tfInput;

		private VisTextButton btnFinished;
		private VisTextButton btnCancel;

		private InputDialog( Stage stage, String title, String text, int charLimit, boolean isPasswordInput,
			boolean isKanaOnlyInput, InputAdapter adapter ) {

			super( title );

			setModal( true );
			setKeepWithinStage( true );

			parentStage = stage;
			// Input moves to the dialog stage before show(), so the caller's stage receives no
			// touches or keys until close() hands them back.
			Gdx.input.setInputProcessor( Main.getDialogStage() );
			Main.setCurrentStage( Main.getDialogStage() );

			// The title must not be null. An empty title skips all extra padding and keeps the
			// dialog compact.
			if(!title.equals( "" )) {
				getTitleTable().padTop( PAD_TOP_TITLE );
				getContentTable().padTop( PAD_TOP_CONTENT );
				getButtonsTable().padTop( PAD_TOP_BUTTON ).padBottom( PAD_BOTTOM_BUTTON );
			}

			// The copy constructor duplicates the default style, so replacing the font below
			// leaves the style returned by getStyle() untouched.
			VisTextField.VisTextFieldStyle tfInputStyle = new VisTextField.VisTextFieldStyle(new TextField().getStyle());
			tfInputStyle.font  = Main.getAsset( Main.FONT_KANA_X1, BitmapFont.class, true );

			lText = new VisLabel( text, Main.labelStyleX1_w );
			tfInput = new TextField( "", tfInputStyle );
			btnFinished = new VisTextButton( BTN_FINISHED, Main.btnStyleX1p25 );
			btnCancel = new VisTextButton( BTN_CANCEL, Main.btnStyleX1p25 );

			lText.setAlignment( Align.center );
			tfInput.setAlignment( Align.center );
			btnFinished.setFocusBorderEnabled( false );
			btnCancel.setFocusBorderEnabled( false );

			tfInput.setPasswordMode( isPasswordInput );
			tfInput.setKanaMode( isKanaOnlyInput );
			tfInput.setCharacterLimit( charLimit );

			getContentTable().add( lText );
			// The field is half the caller's world width; for example, an 800-unit-wide viewport
			// gives a 400-unit field.
			getContentTable().add( tfInput ).width( stage.getViewport().getWorldWidth() * 0.5f );

			getButtonsTable().add( btnFinished ).width( btnFinished.getWidth() + BTN_SPACING );
			getButtonsTable().add( btnCancel ).width( btnCancel.getWidth() + BTN_SPACING );

			// Listeners are attached before show() so the dialog reacts from its first frame.
			setActorListeners( adapter );
			show( Main.getDialogStage() );
			// This call comes after show() because giving the field keyboard focus needs it to be
			// on a stage.
			tfInput.focusField();
		}

		private void setActorListeners( InputAdapter adapter ) {

			addListener( new ClickListener() {

				@Override
				public boolean keyUp( InputEvent event, int keycode ) {
					switch( keycode ) {

						case Keys.ENTER:
							simulateClick( btnFinished );
							break;

						case Keys.BACK:
						case Keys.ESCAPE:
							simulateClick( btnCancel );
							break;
					}
					// Returning true marks every key-up as handled, including keys with no
					// mapping.
					return true;
				}

			} );

			btnFinished.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					// close() runs before the callback so that a callback which opens another
					// dialog is not undone by the input hand-back.
					close();
					adapter.finished( tfInput.getText() );
				}

			} );

			btnCancel.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					close();
					adapter.cancel();
				}

			} );

		}

		/**
		 * Fires touchDown and then touchUp with the same event at the same point, which the
		 * button's ClickListener counts as a click, so its clicked() handler runs.
		 */
		private void simulateClick( Actor button ) {
			InputEvent ie = new InputEvent();

			ie.setType( InputEvent.Type.touchDown );
			button.fire( ie );

			ie.setType( InputEvent.Type.touchUp );
			button.fire( ie );
		}

		@Override
		protected void close() {
			// Hides the on-screen keyboard that the text field may have opened; the other dialogs
			// have no field and skip this step.
			Gdx.input.setOnscreenKeyboardVisible( false );
			// A zero-length fade removes the dialog at once instead of animating it out.
			fadeOut( 0f );
			Gdx.input.setInputProcessor( parentStage );
			Main.setCurrentStage( parentStage );
		}

	}

	/**
	 * Asks a yes/cancel question with a wrapping message. The button labels can be replaced, and
	 * the keyboard shortcuts can be switched off.
	 */
	private static class ConfirmDialog extends VisDialog {

		private final String BTN_YES = "Yes";
		private final String BTN_CANCEL = "Cancel";

		private final Stage parentStage;

		private VisLabel lText;

		private VisTextButton btnYes;
		private VisTextButton btnCancel;

		/**
		 * When true, no key listener is attached, so only taps or clicks on the buttons answer the
		 * dialog.
		 */
		private boolean disableKeyListener;

		private ConfirmDialog( Stage stage, String title, String text, String[] yesCancelButtonText,
			ConfirmAdapter adapter, boolean disableKeyListener ) {

			super( title );

			setModal( true );
			setKeepWithinStage( true );

			this.disableKeyListener = disableKeyListener;

			parentStage = stage;
			Gdx.input.setInputProcessor( Main.getDialogStage() );
			Main.setCurrentStage( Main.getDialogStage() );

			if( ! title.equals( "" ) ) {
				getTitleTable().padTop( PAD_TOP_TITLE );
				getContentTable().padTop( PAD_TOP_CONTENT );
				getButtonsTable().padTop( PAD_TOP_BUTTON ).padBottom( PAD_BOTTOM_BUTTON );
			}

			// A non-null array must hold at least two labels; only indexes 0 and 1 are read.
			String yesBtnText    = yesCancelButtonText == null ? BTN_YES    : yesCancelButtonText[ 0 ];
			String cancelBtnText = yesCancelButtonText == null ? BTN_CANCEL : yesCancelButtonText[ 1 ];

			lText = new VisLabel( text, Main.labelStyleX1_w );
			btnYes = new VisTextButton( yesBtnText, Main.btnStyleX1p25 );
			btnCancel = new VisTextButton( cancelBtnText, Main.btnStyleX1p25 );

			lText.setWrap( true );
			lText.setAlignment( Align.center );
			btnYes.setFocusBorderEnabled( false );
			btnCancel.setFocusBorderEnabled( false );

			// The message wraps within three quarters of the caller's world width, so long texts
			// grow downward instead of widening the dialog.
			getContentTable().add( lText ).width( stage.getViewport().getWorldWidth() * 0.75f );

			getButtonsTable().add( btnYes ).width( btnYes.getWidth() + BTN_SPACING );
			getButtonsTable().add( btnCancel ).width( btnCancel.getWidth() + BTN_SPACING );

			setActorListeners( adapter );
			show( Main.getDialogStage() );
		}

		private void setActorListeners( ConfirmAdapter adapter ) {

			if( ! disableKeyListener ) {

				addListener( new ClickListener() {

					@Override
					public boolean keyUp( InputEvent event, int keycode ) {
						// Back, Escape, C, E and 2 (top row or numpad) cancel; Enter, Y, Q and 1
						// (top row or numpad) answer yes; every other key is ignored but still
						// consumed.
						switch( keycode ) {

							case Keys.BACK:
							case Keys.NUM_2:
							case Keys.C:
							case Keys.E:
							case Keys.ESCAPE:
							case Keys.NUMPAD_2:
								simulateClick( btnCancel );
								break;

							case Keys.NUM_1:
							case Keys.Q:
							case Keys.Y:
							case Keys.ENTER:
							case Keys.NUMPAD_1:
								simulateClick( btnYes );
								break;
						}
						return true;
					}

				} );
			}

			btnYes.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					// The order is close, then the choice callback, then finished(), so finished()
					// always sees the outcome already handled.
					close();
					adapter.yes();
					adapter.finished();
				}

			} );

			btnCancel.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					close();
					adapter.cancel();
					adapter.finished();
				}

			} );

		}

		private void simulateClick( Actor button ) {
			InputEvent ie = new InputEvent();

			ie.setType( InputEvent.Type.touchDown );
			button.fire( ie );

			ie.setType( InputEvent.Type.touchUp );
			button.fire( ie );
		}

		@Override
		protected void close() {
			fadeOut( 0f );
			Gdx.input.setInputProcessor( parentStage );
			Main.setCurrentStage( parentStage );
		}

	}

	/**
	 * Shows a wrapping message with a single OK button and an optional callback.
	 */
	private static class OKDialog extends VisDialog {

		private final String BTN_OK = "OK";

		private final Stage parentStage;

		private VisLabel lText;
		private VisTextButton btnOk;

		private OKDialog( Stage stage, String title, String text, OKAdapter adapter ) {

			super( title );

			setModal( true );
			setKeepWithinStage( true );

			parentStage = stage;
			Gdx.input.setInputProcessor( Main.getDialogStage() );
			Main.setCurrentStage( Main.getDialogStage() );

			if(!title.equals( "" )) {
				getTitleTable().padTop( PAD_TOP_TITLE );
				getContentTable().padTop( PAD_TOP_CONTENT );
				getButtonsTable().padTop( PAD_TOP_BUTTON ).padBottom( PAD_BOTTOM_BUTTON );
			}

			createActors( text );

			getContentTable().add( lText ).width( stage.getViewport().getWorldWidth() * 0.75f );

			getButtonsTable().add( btnOk ).width( btnOk.getWidth() + BTN_SPACING );

			setActorListeners( adapter );
			show( Main.getDialogStage() );
		}

		private void createActors( String text ) {

			// Unlike the other dialogs, the message uses the kana label style.
			lText = new VisLabel( text, Main.labelStyleKanaX1_w );
			btnOk = new VisTextButton( BTN_OK, Main.btnStyleX1p25 );

			lText.setWrap( true );
			lText.setAlignment( Align.center );
			btnOk.setFocusBorderEnabled( false );
		}

		private void setActorListeners( OKAdapter adapter ) {

			addListener( new ClickListener() {

				@Override
				public boolean keyUp( InputEvent event, int keycode ) {
					// Every listed key, including the cancel-like Escape and Back, presses OK
					// because it is the only button.
					switch( keycode ) {

						case Keys.BACK:
						case Keys.NUM_1:
						case Keys.NUM_2:
						case Keys.C:
						case Keys.E:
						case Keys.O:
						case Keys.Q:
						case Keys.Y:
						case Keys.ENTER:
						case Keys.ESCAPE:
						case Keys.NUMPAD_1:
						case Keys.NUMPAD_2:
							simulateClick( btnOk );
							break;
					}
					return true;
				}

			} );

			btnOk.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					close();
					// The adapter may be null when the one-argument showOKDialog overload was
					// used.
					if( adapter != null ) {
						adapter.ok();
					}
				}

			} );

		}

		private void simulateClick( Actor button ) {
			InputEvent ie = new InputEvent();

			ie.setType( InputEvent.Type.touchDown );
			button.fire( ie );

			ie.setType( InputEvent.Type.touchUp );
			button.fire( ie );
		}

		@Override
		protected void close() {
			fadeOut( 0f );
			Gdx.input.setInputProcessor( parentStage );
			Main.setCurrentStage( parentStage );
		}

	}

	/**
	 * Shows an error message and, if an exception is given, a Details button that toggles a
	 * scrollable stack trace with a Copy-to-clipboard button.
	 */
	private static class ErrorDialog extends VisDialog {

		private final String BTN_OK                   = "OK";
		private final String BTN_DETAILS_SHOW         = "Details";
		private final String BTN_DETAILS_HIDE         = "Hide Details";
		private final String BTN_COPY_COPY            = "Copy";
		private final String BTN_COPY_COPIED          = "Copied";

		private final Stage parentStage;

		/**
		 * Starts empty. The Details handler fills it with btnCopy and the scroll pane, then clears
		 * it again.
		 */
		private VisTable tblException;

		private VisLabel lText;
		private VisLabel lException;

		private VisTextButton btnOk;
		private VisTextButton btnDetails;
		private VisTextButton btnCopy;

		private VisScrollPane sp;

		/**
		 * The title is passed in rather than read from TITLE_ERROR, although both factory methods
		 * pass that constant.
		 */
		private ErrorDialog( String TITLE, Stage stage, String text, Exception e ) {

			super( TITLE );

			setModal( true );
			setKeepWithinStage( true );

			parentStage = stage;
			Gdx.input.setInputProcessor( Main.getDialogStage() );
			Main.setCurrentStage( Main.getDialogStage() );

			getTitleTable().padTop( PAD_TOP_TITLE );
			getContentTable().padTop( PAD_TOP_CONTENT );
			getButtonsTable().padTop( PAD_TOP_BUTTON ).padBottom( PAD_BOTTOM_BUTTON );

			createActors( text, e );

			getContentTable().add( lText ).row();

			// The cell is capped at the caller's full world width and half its height, so a long
			// stack trace scrolls inside the pane instead of growing the dialog.
			getContentTable().add( tblException ).maxWidth( stage.getViewport().getWorldWidth() ).maxHeight( stage.getViewport().getWorldHeight() / 2f );

			// Without an exception there is nothing to show, so the Details button is never added
			// and only OK appears.
			if( e != null ) {
				getButtonsTable().add( btnDetails ).width( btnDetails.getWidth() + BTN_SPACING );
			}
			getButtonsTable().add( btnOk ).width( btnOk.getWidth() + BTN_SPACING );

			setActorListeners();
			show( Main.getDialogStage() );
		}

		private void createActors( String text, Exception e ) {

			// The trace text stays empty when e is null; otherwise printStackTrace writes the full
			// trace, including causes, into the StringWriter.
			String exceptionAsString = "";

			if( e != null ) {
				StringWriter sw = new StringWriter();
				e.printStackTrace( new PrintWriter( sw ) );
				exceptionAsString = sw.toString();
			}

			tblException = new VisTable( true );

			lText = new VisLabel( text, Main.labelStyleX1_w );
			// This label uses the default skin style, not the Main label styles used for the
			// message.
			lException = new VisLabel( exceptionAsString );

			sp = new VisScrollPane( lException );

			btnOk = new VisTextButton( BTN_OK, Main.btnStyleX1p25 );
			btnDetails = new VisTextButton( BTN_DETAILS_SHOW, Main.btnStyleX1p25 );
			btnCopy = new VisTextButton( BTN_COPY_COPY, Main.btnStyleX1p25 );

			lText.setAlignment( Align.center );
			btnOk.setFocusBorderEnabled( false );
			btnDetails.setFocusBorderEnabled( false );
			btnCopy.setFocusBorderEnabled( false );
		}

		private void setActorListeners() {

			addListener( new ClickListener() {

				@Override
				public boolean keyUp( InputEvent event, int keycode ) {

					// Only Enter, Escape and Back act, and all three press OK.
					if( keycode == Keys.ENTER || keycode == Keys.ESCAPE || keycode == Keys.BACK ) {
						simulateClick( btnOk );
					}

					return true;
				}

			} );

			btnDetails.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {

					// The toggle state is kept in the button's own text, so both branches must
					// keep BTN_DETAILS_SHOW and BTN_DETAILS_HIDE in sync with setText.
					if( btnDetails.getText().toString().equals( BTN_DETAILS_SHOW ) ) {

						btnDetails.setText( BTN_DETAILS_HIDE );
						// pack() resizes the button to its new text before its width is read for
						// the cell; without it the cell would keep the old label's width.
						btnDetails.pack();
						getButtonsTable().getCell( btnDetails ).width( btnDetails.getWidth() + BTN_SPACING );

						tblException.add( btnCopy ).width( btnCopy.getWidth() + BTN_SPACING ).align( Align.left ).row();
						tblException.add( sp );

					} else if( btnDetails.getText().toString().equals( BTN_DETAILS_HIDE ) ) {

						btnDetails.setText( BTN_DETAILS_SHOW );
						btnDetails.pack();
						getButtonsTable().getCell( btnDetails ).width( btnDetails.getWidth() + BTN_SPACING );

						// clearChildren removes the copy button and scroll pane from the table but
						// keeps the actors, so the next Details press re-adds the same objects.
						tblException.clearChildren();
					}

					// After each toggle the window is resized to its new content and re-centred on
					// the stage.
					pack();
					centerWindow();
				}

			} );

			btnOk.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					close();
				}

			} );

			btnCopy.addListener( new ClickListener() {

				@Override
				public void clicked( InputEvent event, float x, float y ) {
					// Each click copies the whole trace. The label changes to "Copied" only on the
					// first click and stays that way, even after the details are hidden and shown
					// again, because btnCopy is reused.
					Gdx.app.getClipboard().setContents( lException.getText().toString() );

					if( btnCopy.getText().toString().equals( BTN_COPY_COPY ) ) {
						btnCopy.setText( BTN_COPY_COPIED );
						btnCopy.pack();
						tblException.getCell( btnCopy ).width( btnCopy.getWidth() + BTN_SPACING );
					}
				}

			} );

		}

		private void simulateClick( Actor button ) {
			InputEvent ie = new InputEvent();

			ie.setType( InputEvent.Type.touchDown );

			button.fire( ie );

			ie.setType( InputEvent.Type.touchUp );
			button.fire( ie );
		}

		@Override
		protected void close() {
			// Closing only hands input back; the error dialog has no adapter to notify.
			fadeOut( 0f );
			Gdx.input.setInputProcessor( parentStage );
			Main.setCurrentStage( parentStage );
		}

	}

}
