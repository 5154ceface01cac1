/*
 * Resolves files under two fixed directories on external storage, one for temporary audio and one
 * for user fonts, and lists the font files found there. Audio is written into the temporary
 * directory by saveAudioFile and found again through AudioFileHandleResolver. CredentialPrefs
 * reads or writes one Preferences store holding the login and two display settings; which of the
 * two it does depends on its constructor flag, and the write path takes its values from Main.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.io.InputStream;

class FileManager {

	/**
	 * Both directory names are relative paths that Gdx.files.external resolves against the
	 * external storage root; each ends in a slash so file names can simply be appended.
	 */
	private static final String tempDir = ".misatoTemp/";
	private static final String fontDir = "misato_fonts/";

	static String getFontDirectory() {
		return fontDir;
	}

	static FileHandle getTempFile( String fileName ) {
		return Gdx.files.external( tempDir + fileName );
	}

	static FileHandle getFontFile( String fileName ) {
		return Gdx.files.external( fontDir + fileName );
	}

	static FileHandle getInternalFile( String fileName ) {
		return Gdx.files.internal( fileName );
	}

	/**
	 * Passing append as false overwrites any existing temporary file with the same name.
	 */
	static void saveAudioFile(InputStream is, String fileName ) {
		Gdx.files.external( tempDir + fileName ).write( is, false );
	}

	static Array<String> getFontFiles() {

		String[] allowedSuffixes = { "ttf", "otf" };

		FileHandle fhDir = Gdx.files.external( fontDir );

		// check if font path exists on external file system of device
		if( ! fhDir.exists() ) {
			// Creating the directory when it is missing lets list() return an empty array instead
			// of listing a path that does not exist.
			fhDir.mkdirs();
		}

		FileHandle[] files = fhDir.list();
		Array<String> ar = new Array<>();

		for( FileHandle fh: files ) {
			for( String s : allowedSuffixes ) {
				// The match is case-sensitive, so "font.TTF" is skipped while "font.ttf" is kept;
				// a file with no dot has an empty extension and is never kept.
				if( fh.extension().equals( s ) ) {
					// Only bare file names are collected; getFontFile turns a name back into a
					// handle.
					ar.add( fh.name() );
					break;
				}
			}
		}

		return ar;
	}

	static CredentialPrefs readCredentialPreferences() {
		return new CredentialPrefs( false );
	}

	static void writeCredentialPreferences() {
		new CredentialPrefs( true );
	}

	static boolean deleteTemporaryFiles() {
		return Gdx.files.external( tempDir ).deleteDirectory();
	}

	static boolean deleteFontFile( String fileName ) {
		return Gdx.files.external( fontDir + fileName ).delete();
	}

	/**
	 * The constructor either loads every field from the Preferences store or copies them from Main
	 * and saves them, so an instance is always a snapshot of one side.
	 */
	static class CredentialPrefs {

		/**
		 * Sentinel returned for a missing email or password; isUserCredentialsValid treats it as
		 * not set.
		 */
		private final String defaultValue = "NA";

		private final String prefsFileName      = "misato_prefs";
		private final String prefsEntryEmail    = "email";
		private final String prefsEntryPassword = "pw";
		private final String prefsDarkTheme     = "dark_theme";
		private final String prefsMacHdpi = "macos_hdpi_fscm";

		final String userName;
		final String userPassword;
		final boolean useDarkTheme;
		final boolean macHdpiCompatMode;

		// 'write' == true --> write Preferences
		CredentialPrefs( boolean write ) {

			Preferences prefs = Gdx.app.getPreferences( prefsFileName );

			if( write == false ) {
				userName     = prefs.getString( prefsEntryEmail, defaultValue );
				userPassword = prefs.getString( prefsEntryPassword, defaultValue );
				// A missing theme entry defaults to dark (true), and a missing HiDPI entry
				// defaults to false.
				useDarkTheme = prefs.getBoolean( prefsDarkTheme, true );	// default value
				macHdpiCompatMode = prefs.getBoolean(prefsMacHdpi,false);

			} else {
				userName     =  Main.getUserEmail();
				userPassword =  Main.getUserPassword();
				useDarkTheme =  Main.getTheme();
				macHdpiCompatMode =  Main.getMacHdpiCompatMode();

				prefs.putString( prefsEntryEmail, userName );
				prefs.putString( prefsEntryPassword, userPassword );
				prefs.putBoolean( prefsDarkTheme, useDarkTheme );
				prefs.putBoolean( prefsMacHdpi, macHdpiCompatMode );

				// The put calls are not guaranteed to reach storage until flush().
				prefs.flush();
			}
		}

		/**
		 * Fails if either value is the "NA" sentinel or empty. For example, a stored email with a
		 * missing password reads the password as "NA" and returns false.
		 */
		boolean isUserCredentialsValid() {
			return ! ( userName.equals( defaultValue ) || userPassword.equals( defaultValue )
					|| userName.equals( "" ) || userPassword.equals( "" ) );
		}

	}

	/**
	 * Resolves asset names inside the temporary directory, so loaders using this resolver find
	 * files stored by saveAudioFile.
	 */
	static class AudioFileHandleResolver implements FileHandleResolver {

		@Override
		public FileHandle resolve(String fileName) {
			return Gdx.files.external(tempDir + fileName);
		}
	}

}
