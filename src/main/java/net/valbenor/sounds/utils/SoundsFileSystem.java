package net.valbenor.sounds.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.valbenor.sounds.Playback;
import net.valbenor.sounds.R;
import net.valbenor.sounds.models.Sound;

public class SoundsFileSystem {
    private Context mContext;
    private static final String[] FAKE_SOUNDS = {
            "fakeSound1", "fakeSound2", "fakeSound3", "fakeSound4", "fakeSound5",
            "fakeSound6", "fakeSound7", "fakeSound8", "fakeSound9", "fakeSound10"
    };

    private static final String[] AUDIO_EXTENSIONS = {
            ".3gp", ".3ga", ".aa", ".aac", ".aax", ".act", ".aiff", ".amr",
            ".ape", ".au", ".awb", ".dct", ".dss", ".dvf", ".flac", ".gsm",
            ".iklax", ".ivs", ".m4a", ".m4b", ".m4p", ".mmf", ".mp3", ".mpc",
            ".msv", ".ogg", ".oga", ".opus", ".ra", ".rm", ".raw", ".sln", ".tta",
            ".vox", ".wav", ".wma", ".wv", ".webm"
    };

    private static final String PROJECT_DIR = "repsmgr";
    private static final String SOUNDS_DIR = "sounds";
    private static final String FAVS_DIR = "favs";

    public static final String fixeddir = "fix";

    public static Map<String,String> filetrad = null;


    /**
     * Resolved once at class load from external storage and ends with "/". All other directories
     * are built from it.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PROJECT_DIR + "/";

    private String language = null;

    public SoundsFileSystem (Context context){
        mContext = context;
        String ln = Locale.getDefault().getLanguage();
        // Only Spanish gets a language code. Any other locale leaves it null, which disables
        // loading and use of filetrad.
        language = ( ln.startsWith("es")) ? "es" : null;
    }

    /**
     * Add a sound to the filesystem
     *
     * @param soundUri Uri to the sound
     * @param filename Filename
     */
    public String addSound(Uri soundUri, String filename) {
        String destinationDirectory = getSoundsDir();
        // The extension comes from the MIME type or the URI. An empty or null result falls back to
        // m4a.
        String fileExtension = getMimeExtension(soundUri);
        if(Strings.isNullOrEmpty(fileExtension)){
            fileExtension = "m4a";
        }

        String destinationPath = getValidPathForFilename(filename + "." + fileExtension, destinationDirectory);
        String tmpSoundUri = "";

        // A source whose last segment has no dot is first copied to destinationPath plus ".tmp",
        // and that copy becomes the source. The extension check below then sees ".tmp".
        if (!soundUri.getLastPathSegment().contains(".")) {
            tmpSoundUri = destinationPath + ".tmp";
            writeSoundToDisk(tmpSoundUri,soundUri);
            soundUri = Uri.parse("file://" + tmpSoundUri);
        }

        writeSoundToDisk(destinationPath, soundUri);

        // The URI always contains a dot here: either the last segment had one, or the source is
        // now the .tmp copy.
        String extension = soundUri.toString().substring(soundUri.toString().lastIndexOf("."), soundUri.toString().length());

        // For .opus sources or .tmp copies that are saved as .opus, the returned path is rewritten
        // by cutting the last 5 characters and appending .m4a. This matches the name
        // writeSoundToDisk gives converted .opus output, e.g. "rec.opus" becomes "rec.m4a".
        if (((extension.compareTo(".opus") == 0)||
                (extension.compareTo(".tmp") == 0)) && destinationPath.endsWith(".opus"))
        {
            // Cambiamos la extension a m4a
            destinationPath = destinationPath.substring(0, destinationPath.length() - 5) + ".m4a";
        }

        // The temp copy is deleted only when one was made.
        if (tmpSoundUri.compareTo("") != 0) {
            File tmpaudio = new File(tmpSoundUri);
            tmpaudio.delete();
        }
        // A copy that failed left no file: null tells the caller so.
        return new File(destinationPath).exists() ? destinationPath : null;
    }

    /**
     * Remove a sound from the filesystem
     */
    public void removeSound(Sound sound) {
        new File(sound.getPath()).delete();
    }

    /**
     * Return loaded fav sounds
     */
    public List<Sound> loadFavSounds() {
        return loadSounds(getFavsDir());
    }

    public List<Sound> loadBaseSounds() {
        return loadSounds(getSoundsDir());
    }

    /**
     * Comprueba si un archivo tiene una extensión valida en nuetra lista de extensions válidas. En el caso
     * de que no fuera válida devolvería false.
     */
    public boolean hasValidExtension(String soundName){
        String extension;
        extension = Files.getFileExtension(soundName);
        if ( !Strings.isNullOrEmpty(extension)) {
            extension = "." + extension;
            List<String> extensions = Arrays.asList(AUDIO_EXTENSIONS);
            return extensions.contains(extension);
        }
        return false;
    }

    private String getMimeExtension(Uri soundUri) {
        String extension;

        ContentResolver cr = mContext.getContentResolver();
        String mimetype;
        String lastpathsegment;
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        Uri cleanSoundUri = Uri.parse(soundUri.toString().replace("file://", ""));
        mimetype = cr.getType(cleanSoundUri);
        extension = mime.getExtensionFromMimeType(mimetype) ;
        lastpathsegment = soundUri.getLastPathSegment();
        // Lookup order: the MIME type of the scheme-less URI, then the text after the last dot of
        // the last segment, then "opus". The final branch queries the type again using the
        // original URI.
        if ((extension == null)&& ( lastpathsegment.contains("."))) {
            // We try to get extension from the URI
            extension = lastpathsegment.substring(lastpathsegment.lastIndexOf(".") + 1, lastpathsegment.length());
        } else if(Strings.isNullOrEmpty(extension)) {
            // No usable extension, defaults to opus
            extension = "opus";
        } else {
            extension = mime.getExtensionFromMimeType(cr.getType(soundUri));
        }
        return extension;
    }

    /**
     * Copies a raw resource byte for byte. On an error the partial or empty file at path is
     * deleted.
     */
    private void copyRawToDisk(int resourceId, String path){
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = mContext.getResources().openRawResource(resourceId);
            out = new FileOutputStream(path);
            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (FileNotFoundException e) {
            new File(path).delete();
        } catch (IOException e) {
            new File(path).delete();
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void writeSoundToDisk(String path, Uri soundUri) {
        FileDescriptor soundFileDescriptor = null;
        ParcelFileDescriptor soundParcelFileDescriptor = null;

        // Destinations ending in .opus are not copied. They are converted by Playback.toM4A to the
        // same name with .m4a instead. The path must contain a dot, or substring throws.
        if (path.substring(path.lastIndexOf("."), path.length()).compareTo(".opus") == 0) {

            // Convertimos el archivo a m4a con el nombre escogido por el usuario
            Playback playback = new Playback(mContext);
            String inputPath = soundUri.toString().replaceFirst("file://","").replace("%20", " ");
            String outputPath = path.substring(0, path.length() - 5) + ".m4a";

            playback.toM4A(inputPath, outputPath);

        }
        else
        {
            // Other sources are opened read-only through the content resolver. If that fails,
            // nothing is written.
            try {
                soundParcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(soundUri, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (soundParcelFileDescriptor != null)
            {
                soundFileDescriptor = soundParcelFileDescriptor.getFileDescriptor();
            }

            if (soundFileDescriptor != null){

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(soundFileDescriptor));
                    // false means truncate: an existing file at path is overwritten.
                    bos = new BufferedOutputStream(new FileOutputStream(path, false));
                    int r;
                    byte[] buf = new byte[1024];

                    while ((r = bis.read(buf)) != -1) {
                        bos.write(buf, 0, r);
                    }
                    // After each file is downloaded, the following notifies the new file
                    if (path != null && !path.equals("") ) {
                        // Tells the media scanner about the new file so other apps can see it.
                        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
                    }
                } catch (Exception e) {
                    new File(path).delete();
                } finally {
                    try {
                        if (bis != null) bis.close();
                        if (bos != null) bos.close();
                        soundParcelFileDescriptor.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
    }

    /**
     * Load all sounds in the provided directory, sounds are provided with the directory
     * with each sound
     *
     * @param soundsDirectory Sound directory
     */
    private List<Sound> loadSounds(String soundsDirectory) {
        // Lists the given directory and then always appends the fixed directory. Favourites
        // therefore include the fixed sounds too, flagged with true as the third Sound argument.
        List<Sound> soundsList = new ArrayList<Sound>();
        File dir = new File(soundsDirectory);
        File fixdir = new File(getFixedDir());

        // Si no existen los directorios base, los creamos
        if(!dir.exists()) {
            // createDirectory makes the fixed directory with its parents and seeds it with the
            // bundled recordings.
            createDirectory(soundsDirectory);
        }

        // Obtenemos los ficheros que existen en ese directorio
        File[] soundsFiles = dir.listFiles();
        if (soundsFiles != null) {
            for (File soundFile : soundsFiles) {
                // Entries without a listed audio extension are deleted from disk, not just
                // skipped.
                if(hasValidExtension(soundFile.getName())) {
                    soundsList.add(new Sound(Files.getNameWithoutExtension(soundFile.getName()), soundFile.getAbsolutePath()));
                } else {
                    // Files with invalid extensions are removed
                    soundFile.delete();
                }

            }
        }

        // Cargamos y añadimos los grabaciones que no se pueden borrar de la ruta fija
        File[] fixedsoundsFiles = fixdir.listFiles();
        if (fixedsoundsFiles != null) {
            for (File soundFile : fixedsoundsFiles) {
                if(hasValidExtension(soundFile.getName())) {
                    soundsList.add(new Sound(Files.getNameWithoutExtension(soundFile.getName()),
                            soundFile.getAbsolutePath(), true));
                } else {
                    // Files with invalid extensions are removed
                    soundFile.delete();
                }

            }
        }

        return soundsList;
    }

/**
     *
     * This function calls checkAndGetSoundName to obtain a valid filename
     * @param filename Filename for the sound
     * @return filename chagned to adquire valid filename
     */
    public String getValidSoundFilename(String filename) {
        return checkAndGetSoundName(filename);
    }

    /**
     * Verifies that the final file does not exist, beginning with an initial filename
     * adds a suffix until a non existing path is chosen.
     *
     * @param desiredFilename Desired filename
     * @param output          base directory
     * @return Final path for the sound file
     */
    public String getValidPathForFilename(String desiredFilename, String output) {
        // output must end with a separator because it is joined directly. Example: if "a.m4a"
        // exists, "a_1.m4a" is tried, then "a_2.m4a". Existence is only checked at call time.
        String name = Files.getNameWithoutExtension(desiredFilename);
        String extension = Files.getFileExtension(desiredFilename);
        int index = 1;
        String finalPath = output + desiredFilename;

        File newFile = new File(finalPath);
        while (newFile.exists()) {
            finalPath = output +  name + "_" + String.valueOf(index) + "." +extension;
            newFile = new File(finalPath);
            index++;
        }

        return finalPath;
    }

    /**
     * Compares names case-insensitively, without extension, against everything getAllFiles
     * returns. Example: hint "Dog" with "dog.mp3" and "dog_1.m4a" present gives "Dog_2". If there
     * is no clash, the hint is returned unchanged.
     */
    private String checkAndGetSoundName (String hint){
        String result = hint;
        String repeated = "";
        String currentName;
        File [] allFoldersFiles;

        allFoldersFiles = getAllFiles();
        if(allFoldersFiles != null) {

            for (int i = 0; i < allFoldersFiles.length; i++) {
                currentName = allFoldersFiles[i].getName();

                // Every listed name must contain a dot; otherwise substring(0, -1) throws.
                currentName = currentName.substring(0, currentName.lastIndexOf('.'));

                if (currentName.equalsIgnoreCase(hint)) {
                    repeated = currentName;
                    break;
                }
            }
            if( !repeated.equals("")) {
                for (int j = 1; j < Integer.MAX_VALUE; j++) {

                    String newName = hint + "_" + Integer.toString(j);
                    int h;
                    for (h = 0; h < allFoldersFiles.length; h++) {
                        currentName = allFoldersFiles[h].getName();

                        if(currentName.substring(0, currentName.lastIndexOf('.')).equalsIgnoreCase(newName)) {
                            break;
                        }
                    }
                    // h reaches the array length only when no file matched newName.
                    if (h == (allFoldersFiles.length)) {
                        result = newName;
                        break;
                    }

                }
            }
        }
        return result;
    }

    /**
     * Devuelve un booleano para saber si la aplicación se está ejecutando en un emulador.
     */
    private boolean isRunningOnSimulator() {
        return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT) ||
                "vbox86p".equals(Build.PRODUCT) || "vbox86tp".equals(Build.PRODUCT);
    }

    /**
     * Returns fakeSounds for testing on the emulator
     */
    private List<Sound> getFakeSounds() {
        List<Sound> fakeSoundsList = new ArrayList<>();
        for (String soundName : FAKE_SOUNDS) {
            fakeSoundsList.add(new Sound(soundName, ""));
        }
        return fakeSoundsList;
    }

    public String getRootDir(){
        return rootDir;
    }

    private boolean createDirectory(String directory){
        boolean result;

        // Creamos el mapeo
        if ((filetrad == null) && (language != null)&& (language.equals("es"))) {
            filetrad = getMapFromXML.getHashMapResource(mContext, R.xml.filenametraduction);
        }

        File folder = new File(getFixedDir());
        if(!folder.exists()) {
            result = folder.mkdirs();

            // Una vez se han creado las carpetas se copian las grabaciones iniciales a la carpeta fijas
            Field[] fields=R.raw.class.getFields();
            for(int count=0; count < fields.length; count++){
                try
                {
                    // The fields are static, so the argument to getInt is ignored.
                    int resourceId = fields[count].getInt(fields[count]);
                    String prefilename = fields[count].getName();

                    // Replace _ for spaces, font problm with spaces
                    prefilename = prefilename.replaceAll("_"," ");
                    // Replace the 'doble codified characteres
                    prefilename = prefilename.replaceAll("65533","?");
                    prefilename = prefilename.replaceAll("65534","!");
                    prefilename = prefilename + ".mp3";


                    copyRawToDisk(resourceId, folder.getPath() + "/" + translate_file(prefilename));
                }
                catch (Exception e) {}
            }
        }
        else {
            // An existing folder counts as success and nothing is copied again.
            result = true;
        }

        return result;
    }

    public String getSoundsDir() {
        return rootDir + SOUNDS_DIR + "/";
    }

    public String getFixedDir() {
        // The fixed directory sits inside the sounds directory, so listings of the sounds
        // directory also see it.
        return getSoundsDir() + fixeddir + "/";
    }

    public String getFavsDir() {
        return rootDir + FAVS_DIR + "/";
    }

    /**
     * Return all files
     */
    public File[] getAllFiles() {
        // Goes one level deep. Files in the sounds directory are added as they are, and
        // subdirectories such as the fixed one are replaced by their direct children. The result
        // is never null.
        ArrayList<File> filesret = new ArrayList<File>();
        File dir = new File(rootDir + SOUNDS_DIR);

        File[] allSounds = dir.listFiles();
        if(allSounds!= null) {
            for (int i = 0; i < allSounds.length; i++) {
                File[] files = allSounds[i].listFiles();
                if (files == null) {
                    filesret.add(allSounds[i]);
                } else {
                    for (int j = 0; j < files.length; j++) {
                        filesret.add(files[j]);
                    }
                }
            }
        }

        return filesret.toArray(new File[filesret.size()]);
    }

    /**
     * Returns the input unchanged when there is no map or no entry for it.
     */
    public String translate_file(String input){
        String result;
        if ((language != null)&& (filetrad != null)) {
            String trad = filetrad.get(input);
            result = (trad != null) ? trad : input;
        } else {
            result = input;
        }
        return result;
    }

}
