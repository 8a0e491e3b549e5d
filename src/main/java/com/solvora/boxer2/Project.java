/*
 * Models one project in a workspace: the constructor reads the project's .classpath XML with a SAX
 * handler and sorts each entry into source folders, libraries, class directories, output
 * directories or references to other projects. Per-project settings live in a Config file in the
 * project root, and every getter and setter below reads or writes that shared Config, so save() or
 * close() must run to persist changes. The inner element classes key their own settings by a
 * prefix plus a path made relative to the project or workspace root. Entry-point detection scans
 * the output directories for classes with a public static void main(String[]) and can fill in the
 * main-class setting on its first run.
 */
package com.solvora.boxer2;

import com.solvora.Config;
import com.solvora.mime.Base64;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Projects sort by name ignoring case, and close() only saves the config, so a try-with-resources
 * block persists any settings changed inside it.
 */
public class Project implements Comparable<Project>, Closeable
{
    /**
     * An extra file to package: the file on disk, the name it gets inside the output, and which
     * output receives it; setAdditions and getAdditions turn a list of these into text and back.
     */
    public static class Addition
    {
        /**
         * Written before every field, the first one included, so getAdditions can read the
         * separator back from the first character of each stored value.
         */
        private static final String SEP = "\u007f";
        private File actualFile;
        private String storeAs;
        private Where where;
        /**
         * Chooses which output gets an addition; getAdditions parses the stored text with valueOf,
         * so the constant names are part of the saved format.
         */
        public enum Where
        {
            JAR( "ONLY Executable JAR file" ),
            ARCHIVE( "ONLY distribution archive" ),
            BOTH( "BOTH executable JAR and Distribution archive" );
            private final String toolTipText;
            /**
             * Filled lazily by textArray() and shared by every caller after that.
             */
            private static Where[] textArray;

            Where(String toolTipText)
            {
                this.toolTipText = toolTipText;
            }
            public String getToolTipText()
            {
                return this.toolTipText;
            }
            /**
             * Built once under the class lock from values() in declaration order; every later call
             * returns the same array instance rather than a new copy.
             */
            public synchronized static Where[] textArray()
            {
                if ( textArray == null )
                {
                    List<Where> tmp = new ArrayList<>();
                    for ( Where w: values() )
                    {
                        tmp.add( w );
                    }
                    textArray = new Where[tmp.size()];
                    tmp.toArray( textArray );
                }
                return textArray;
            }
        }
        public Addition(File actual, String stored, Where where)
        {
            this.actualFile = actual;
            this.storeAs = stored;
            this.where = where;
        }
        public void setActualFile(File actualFile)
        {
            this.actualFile = actualFile;
        }
        public void setStoreAs(String storeAs)
        {
            this.storeAs = storeAs;
        }
        public void setWhere(Where where)
        {
            this.where = where;
        }
        public File getActualFile()
        {
            return this.actualFile;
        }
        public String storeAs()
        {
            return this.storeAs;
        }
        public Where where()
        {
            return this.where;
        }
    }

    /**
     * A directory of classes named by a "lib" entry whose path is not a file; its file list is
     * read once and cached, and its exclusion patterns persist in the config under a key built
     * from the relativized root.
     */
    public class Classpath
            implements Iterable<File>, Comparable<Classpath>
    {
        private List<Exclusion> exclusions;
        private List<File> contents;
        private final File root;
        private final String rootName;
        /**
         * One more than the root's length so the separator after the root is skipped too: root
         * "/w/p/lib" (8 chars) gives 9, and "/w/p/lib/a/B.class" becomes "a/B.class".
         */
        private final int rootNameLength;
        private final String relativeRoot;
        private static final String EXCLUSION_BASEKEY = "classpath-exclusion-";

        public Classpath(File root)
        {
            this.root = root;
            this.rootName = root.toString();
            this.rootNameLength = this.rootName.length() + 1;
            // relativize() reads projectRoot and workspace, so a Classpath can only be built after
            // the Project constructor has assigned both.
            this.relativeRoot = relativize( this.rootName );
        }
        
        public File root()
        {
            return this.root;
        }
        /**
         * Replaces the cached list with the given entries and writes their pattern strings to the
         * config at once; the caller's list itself is not kept.
         */
        public void setExclusions(List<Exclusion> exclusions)
        {
            if ( this.exclusions == null )
            {
                this.exclusions = new ArrayList<>();
            }
            else
            {
                this.exclusions.clear();
            }
            this.exclusions.addAll( exclusions );
            saveExclusions( EXCLUSION_BASEKEY+this.relativeRoot, exclusions );
        }
        /**
         * Loads from the config only on the first call; each call returns a new list, so changes a
         * caller makes to it do not touch the cache or the config.
         */
        public List<Exclusion> getExclusions()
        {
            if ( this.exclusions == null )
            {
                this.exclusions = new ArrayList<>();
                loadExclusions( EXCLUSION_BASEKEY+this.relativeRoot, this.exclusions );
            }
            List<Exclusion> result = new ArrayList<>();
            result.addAll( this.exclusions );
            return result;
        }

        /**
         * Ordering, equals and hashCode all go by the root File alone, so they agree with one
         * another.
         */
        @Override
        public int compareTo(Classpath other)
        {
            return this.root.compareTo( other.root );
        }
        @Override
        public boolean equals(Object other)
        {
            if ( other instanceof Classpath )
            {
                if ( this.compareTo( (Classpath)other ) == 0 )
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        @Override
        public int hashCode()
        {
            return this.root.hashCode();
        }

        /**
         * Scans the directory tree only on the first call and reuses the list after that, so files
         * added or removed later are not seen; Binaries and Sources rescan on every call.
         */
        @Override
        public Iterator<File> iterator()
        {
            if ( this.contents == null )
            {
                this.contents = new ArrayList<>();
                collectFiles( this.root, this.contents );
            }
            return this.contents.iterator();
        }
        /**
         * Strips the root and its separator when the path starts with the root's text; any other
         * path is returned unchanged.
         */
        public String toRelativeName(File file)
        {
            String name = file.toString();
            return name.startsWith( this.rootName ) ? name.substring( this.rootNameLength ) : name;
        }

        /**
         * Depth first: the files of subdirectories are listed before the directory's own files,
         * each level in sorted order, so root holding directory "a" with "x" and file "b" yields
         * a/x, then b.
         */
        private void collectFiles(File root, List<File> result)
        {
            File[] all = root.listFiles();
            // Sorting gives a stable order, so repeated scans of an unchanged tree list files in
            // the same order.
            Arrays.sort( all );
            for (File file : all)
            {
                if (file.isDirectory())
                {
                    collectFiles( file, result );
                }
            }
            for (File file : all)
            {
                if (file.isFile())
                {
                    result.add( file );
                }
            }
        }
        @Override
        public String toString()
        {
            return new StringBuilder( "ClassPath(" ).append( this.root ).append( ")" ).toString();
        }
    }
    
    /**
     * A JAR or other zip archive named by a "lib" entry; its handling choice and reference path
     * are stored in the config under keys built from the relativized archive path.
     */
    public class Library
            implements Iterable<String>, Comparable<Library>
    {
        private List<String> contents;
        private final File archive;
        private final String relativeArchive;
        private static final String HANDLING_BASEKEY = "library-handling-";
        private static final String REFERENCE_BASEKEY = "library-reference-";

        public Library(File archive)
        {
            this.archive = archive;
            this.relativeArchive = relativize( this.archive.toString() );
        }
        public File archive()
        {
            return this.archive;
        }
        public void setHandling(LibraryHandlingOption referenceType)
        {
            Project.this.config.put( HANDLING_BASEKEY+this.relativeArchive, referenceType.toString());
        }
        /**
         * An unset value makes valueOf(null) throw, and an unknown name throws too; both are
         * caught, so the result falls back to REFERENCE.
         */
        public LibraryHandlingOption getHandling()
        {
            String type = Project.this.config.get( HANDLING_BASEKEY+this.relativeArchive, (String)null );
            try
            {
                return LibraryHandlingOption.valueOf( type );
            }
            catch (Exception x)
            {
                return LibraryHandlingOption.REFERENCE;
            }
        }
        public void setReferencePath(String path)
        {
            Project.this.config.put( REFERENCE_BASEKEY + this.relativeArchive, path );
        }
        /**
         * Returns an empty string when nothing has been stored.
         */
        public String getReferencePath()
        {
            return Project.this.config.get( REFERENCE_BASEKEY+this.relativeArchive, "" );
        }
        /**
         * Opens the archive on every call and lists the names of all non-directory entries in
         * archive order; on an IOException the trace is printed and the iterator covers only the
         * names read before the failure, possibly none.
         */
        @Override
        public Iterator<String> iterator()
        {
            // The entries are read anew on each call, so the list starts empty
            this.contents = new ArrayList<>();
            try
            {
                try (ZipFile zipFile = new ZipFile( this.archive, ZipFile.OPEN_READ ) )
                {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while ( entries.hasMoreElements() )
                    {
                        ZipEntry entry = entries.nextElement();
                        if ( ! entry.isDirectory() )
                        {
                            this.contents.add( entry.getName() );
                        }
                    }
                }
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
            return this.contents.iterator();
        }
        /**
         * Scans entries for an exact name match and copies the first match into output, which is
         * left open for the caller; returns false when no entry matches or when an IOException
         * inside is caught and printed, and a copy that fails partway may leave partial data in
         * output.
         */
        public boolean copyTo(String name, OutputStream output) throws IOException
        {
            try
            {
                try (ZipFile zipFile = new ZipFile( this.archive, ZipFile.OPEN_READ ) )
                {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while ( entries.hasMoreElements() )
                    {
                        ZipEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        if ( entryName.equals( name ) )
                        {
                            try (InputStream entryStream = zipFile.getInputStream( entry ))
                            {
                                Util.copy( new BufferedInputStream(entryStream), output );
                            }
                            return true;
                        }
                    }
                }
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
            return false;
        }

        /**
         * Ordering, equals and hashCode all go by the archive File.
         */
        @Override
        public int compareTo(Library other)
        {
            return this.archive.compareTo( other.archive );
        }
        @Override
        public boolean equals(Object other)
        {
            if ( other instanceof Library )
            {
                if ( this.compareTo( (Library)other ) == 0 )
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        @Override
        public int hashCode()
        {
            return this.archive.hashCode();
        }
        @Override
        public String toString()
        {
            return new StringBuilder( "Library(" ).append( this.archive ).append( ")" ).toString();
        }
    }

    /**
     * A reference to another workspace project, made from a "src" entry whose path starts with
     * "/"; unlike the other elements its config keys use the bare project name, not a path.
     */
    public class ProjectReference
            implements Comparable<ProjectReference>
    {
        private Project project;
        private final Workspace workspace;
        private final String projectName;
        private final boolean isExported;
        private final boolean isCombinedAccessRules;
        private static final String HANDLING_BASEKEY = "project-handling-";
        private static final String REFERENCE_BASEKEY = "project-reference-";

        public ProjectReference(Workspace workspace, String projectName,
                                boolean isExported, boolean isCombinedAccessRules)
        {
            this.workspace = workspace;
            this.isExported = isExported;
            this.isCombinedAccessRules = isCombinedAccessRules;
            this.projectName = projectName;
        }
        /**
         * Looks the project up by name on demand; once found it is cached, but while findProject
         * returns null the lookup runs again on every call.
         */
        public Project project()
        {
            if ( this.project == null )
            {
                this.project = this.workspace.findProject( projectName );
            }
            return this.project;
        }
        public Workspace workspace()
        {
            return this.workspace;
        }
        public void setHandling(ArchiveHandlingOption referenceType)
        {
            Project.this.config.put( HANDLING_BASEKEY+this.projectName, referenceType.toString());
        }
        /**
         * Same fallback as Library: an unset or unknown stored value yields REFERENCE.
         */
        public ArchiveHandlingOption getHandling()
        {
            String type = Project.this.config.get( HANDLING_BASEKEY+this.projectName, (String)null );
            try
            {
                return ArchiveHandlingOption.valueOf( type );
            }
            catch (Exception x)
            {
                return ArchiveHandlingOption.REFERENCE;
            }
        }
        public void setReferencePath(String path)
        {
            Project.this.config.put( REFERENCE_BASEKEY + this.projectName, path );
        }
        public String getReferencePath()
        {
            return Project.this.config.get( REFERENCE_BASEKEY+this.projectName, "" );
        }
        public boolean isExported()
        {
            return this.isExported;
        }
        public boolean isCombinedAccessRules()
        {
            return this.isCombinedAccessRules;
        }
        /**
         * Compares names case-sensitively, while Project.compareTo ignores case.
         */
        @Override
        public int compareTo(ProjectReference other)
        {
            return this.projectName.compareTo( other.projectName );
        }
        @Override
        public boolean equals(Object other)
        {
            if ( other instanceof ProjectReference )
            {
                if ( this.compareTo( (ProjectReference)other ) == 0 )
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        @Override
        public int hashCode()
        {
            return this.projectName.hashCode();
        }
        @Override
        public String toString()
        {
            // Appends the resolved project, which prints its name, or "null" when the lookup found
            // nothing.
            return new StringBuilder( "Project(" ).append(project()).append( ")" ).toString();
        }
    }
    
    /**
     * projectRoot, workspace and config must be assigned before the parse below. The handler
     * builds Library, Classpath and Sources objects whose constructors call relativize() and
     * root(). The lists it fills are field-initialized, so they already exist when the handler
     * adds to them.
     */
    Project(final Workspace workspace, final String name)
            throws SAXException, IOException
    {
        this.workspace = workspace;
        this.projectName = name;
        this.projectRoot = new File( workspace.root(), name );
        // Every setter below writes through this Config; nothing reaches disk until save() runs.
        this.config = new Config( new File( this.projectRoot, ".boxer2-conf"),
                                    "For information about Boxer, visit http://boxer-tool.example/boxer.html");
        // A folder without a .classpath file is rejected with an IllegalArgumentException naming
        // the project, the workspace root and the file looked for.
        File classpathFile = new File( this.projectRoot,".classpath");
        if ( ! classpathFile.isFile() )
        {
            throw new IllegalArgumentException( new StringBuilder( "Not a project (" )
                                                        .append( name ).append( ") in workspace (" )
                                                        .append( workspace.root() ).append( "): No file " )
                                                        .append( classpathFile ).toString() );
        }
        // The parse runs to completion here and fills the five element lists in document order;
        // XML or read errors leave the constructor as SAXException or IOException.
        workspace.saxParser().parse( classpathFile, new ClasspathXmlHandler() );
        // Starting false lets the first call to getEntryPointName or getEntryPoints look for a
        // main class.
        this.checkedEntryPoints = false;
    }
    /**
     * Persists every setting changed through this project and its inner elements, since they all
     * share this one Config.
     */
    public void save()
    {
        this.config.save();
    }
    @Override
    public void close()
    {
        save();
    }
    public void reset()
    {
        this.config.reset();
    }
    public String name()
    {
        return projectName;
    }
    public File root()
    {
        return this.projectRoot;
    }
    /**
     * True until the icon is first read or set; setIcon clears it so a later getIcon does not
     * replace the new icon with the stored one.
     */
    private boolean mustLoadProjectIcon = true;
    private ImageIcon projectIcon;
    /**
     * A null icon erases the stored value and the cached icon; any other icon is stored as PNG
     * text and cached.
     */
    public void setIcon(ImageIcon icon)
    {
        if ( icon == null )
        {
            this.config.put("project-icon-base64", (String)null);
            projectIcon = null;
        }
        else
        {
            // Scale the icon down to 16x16 and store it as Base64-encoded PNG
            Image image = icon.getImage().getScaledInstance( 16, 16, Image.SCALE_SMOOTH );
            // TYPE_INT_RGB has no alpha channel, so the stored icon keeps no transparency.
            BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            bufferedImage.getGraphics().drawImage(image, 0, 0, null);
            ByteArrayOutputStream iconData = new ByteArrayOutputStream();
            try
            {
                // If encoding fails the error is logged, the stored value and the cached icon stay
                // as they were, and the load flag is still cleared below.
                ImageIO.write( bufferedImage, "png", iconData );
                byte[] bytesPNG = iconData.toByteArray();
                byte[] base64 = Base64.encode( bytesPNG );
                Project.this.config.put("project-icon-base64", new String( base64 ) );
                projectIcon = new ImageIcon( bufferedImage );
            }
            catch (IOException x)
            {
                Util.logger().log( Level.SEVERE, "Cannot process project icon", x );
            }
        }
        mustLoadProjectIcon = false;
    }
    /**
     * On the first call decodes the stored Base64 PNG into an icon; with nothing stored the result
     * is null, and later calls return the cached value without reading the config again.
     */
    public Icon getIcon()
    {
        if ( this.mustLoadProjectIcon )
        {
            this.mustLoadProjectIcon = false;
            String s = this.config.get("project-icon-base64", (String)null );
            if ( s != null )
            {
                // Base64 text is ASCII, so the platform charset gives the same bytes here.
                byte[] base64 = s.getBytes();
                byte[] bytesPNG = Base64.decode( base64 );
                this.projectIcon = new ImageIcon( bytesPNG );
            }
        }
        return this.projectIcon;
    }

    public void setDescription(String description)
    {
        this.config.put("description", description );
    }
    public String getDescription()
    {
        return this.config.get("description", "");
    }

    /**
     * Stored under "subproject-not-independent"; unset reads as false.
     */
    public void setSubproject(boolean isSubproject)
    {
        this.config.put("subproject-not-independent", isSubproject);
    }
    public boolean isSubproject()
    {
        return this.config.get("subproject-not-independent", false);
    }

    public void setSplashImageName(String splashImageName)
    {
        this.config.put( "splash-image", splashImageName );
    }
    public String getSplashImageName()
    {
        return this.config.get( "splash-image", (String)null);
    }
    public void setWorkingDirectory(String workingDirectory)
    {
        this.config.put("outpath", workingDirectory);
    }
    /**
     * Falls back to the JVM's temporary directory when no path is stored.
     */
    public String getWorkingDirectory()
    {
        return this.config.get( "outpath", System.getProperty( "java.io.tmpdir"));
    }
    public void setOutputJarName(String outputJarName)
    {
        this.config.put("jar-file", outputJarName);
    }
    /**
     * Without a stored name the JAR goes in the project root, named after the project: project
     * "demo" under "/ws" gives "/ws/demo/demo.jar".
     */
    public String getOutputJarFile()
    {
        String outputJarName = this.config.get("jar-file", (String)null);
        return  outputJarName == null ?
                new File( root(), new StringBuilder(projectName).append(".jar").toString()).toString()
                : outputJarName;
    }

    public void setCreateDistributionFile(boolean createDistributionFile)
    {
        this.config.put("create-distro-file", createDistributionFile);
    }
    public boolean createDistributionFile()
    {
        return this.config.get("create-distro-file", false);
    }
    public void setDistributionName(String distributionFile)
    {
        this.config.put("distro-file", distributionFile);
    }
    /**
     * Without a stored name the archive goes in the working directory: project "demo" with working
     * directory "/tmp" gives "/tmp/demo.tar.gz".
     */
    public String getDistributionFile()
    {
        String distributionName = this.config.get("distro-file", (String)null);
        return  distributionName == null ?
                new File( getWorkingDirectory(), new StringBuilder(projectName).append(".tar.gz").toString()).toString()
                : distributionName;
    }
    public void setDistributionSubdir(String subdir)
    {
        this.config.put( "distro-subdir", subdir );
    }
    /**
     * Defaults to the project name.
     */
    public String getDistributionSubdir()
    {
        return this.config.get( "distro-subdir", this.projectName );
    }

    /**
     * The digest names are stored as one value joined by ";"; an unset value yields a new empty
     * list.
     */
    public List<String> getDigestsPicked()
    {
        List<String> result = this.config.get( "create-digest-files", (List<String>)null, ";" /*Special Separator*/);
        if ( result == null )
        {
            result = new ArrayList<>();
        }
        return result;
    }
    public void setDigestsPicked(List<String> pickedDigests)
    {
        this.config.put( "create-digest-files", pickedDigests, ";" /*Special Separator*/);
    }
    public boolean isDigestPicked(String digestName)
    {
        List<String> pickedDigests = getDigestsPicked();
        if ( pickedDigests != null )
        {
            return pickedDigests.contains( digestName );
        }
        return false;
    }
    /**
     * Null or empty names are ignored; picking adds the name only if absent, unpicking removes one
     * occurrence, and the whole list is then written back.
     */
    public void setDigestPicked(String digestName, boolean isDigestPicked)
    {
        if ( digestName == null || digestName.length() == 0 )
        {
            return;
        }
        List<String> pickedDigests = getDigestsPicked();
        if ( pickedDigests == null )
        {
            pickedDigests = new ArrayList<>();
        }
        if ( isDigestPicked )
        {
            if ( ! pickedDigests.contains( digestName ) )
            {
                pickedDigests.add( digestName );
            }
        }
        else
        {
            pickedDigests.remove( digestName );
        }
        setDigestsPicked( pickedDigests );
    }

    public void setEntryPointName(String entryPointName)
    {
        this.config.put("main-class", entryPointName );
    }
    /**
     * A stored main-class always wins. Otherwise, only while entry points have not yet been
     * checked, the outputs are scanned: with main-class unset, getEntryPoints sets the flag, calls
     * back here (which now returns null), stores the single class if exactly one was found, and
     * this method returns that name. Zero or several candidates give null, and after the first
     * check unset stays null.
     */
    public String getEntryPointName()
    {
        String name = this.config.get("main-class", (String)null);
        if ( name == null )
        {
            if ( ! this.checkedEntryPoints )
            {
                List<Class<?>> entryPoints = getEntryPoints();
                if ( entryPoints.size() == 1 )
                {
                    name = entryPoints.get(0).getName();
                }
            }
        }
        return name;
    }

    public void setBuildJNLP(boolean buildJNLP)
    {
        this.config.put("build-jnlp", buildJNLP);
    }
    public boolean getBuildJNLP()
    {
        return this.config.get( "build-jnlp", false );
    }
    /**
     * The XML is encoded as UTF-8 and then Base64, so the stored value holds no line breaks or
     * markup characters.
     */
    public void setJNLP(String jnlpXML)
    {
        byte[] data = Base64.encode( jnlpXML.getBytes( UTF8 ) );
        this.config.put("jnlp-base64", new String( data ) );
    }
    /**
     * With nothing stored, or when decoding throws (the error is logged), the default template
     * below is returned.
     */
    public String getJNLP()
    {
        String xml = this.config.get("jnlp-base64", (String)null );
        if ( xml != null )
        {
            try
            {
                byte[] data = Base64.decode( xml.getBytes( UTF8 ) );
                return new String( data, UTF8 );
            }
            catch (Exception x)
            {
                Util.logger().log( Level.SEVERE, "Failed to convert Base64-decoded data into UTF-8 String", x);
            }
        }
        return defaultJNLP;
    }
    private final static Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Template returned by getJNLP when the project has no stored JNLP text of its own.
     */
    private final static String defaultJNLP =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
            "<!-- JNLP File a hypothetical Demo Application -->\n"+
            "<jnlp\n"+
            "  spec=\"6.0+\"\n"+
            "  codebase=\"http://example.com/downloads/\"\n"+
            "  href=\"Demo.jnlp\">\n"+
            "      <!-- No 'os' tag: Applies to all -->\n"+
            "  <information>\n"+
            "    <title>Demo Application</title>\n"+
            "    <vendor>Example Inc.</vendor>\n"+
            "    <homepage href=\"docs/help.html\"/>\n"+
            "    <description>Demo Application</description>\n"+
            "    <description kind=\"short\">A demonstration of how to\n"+
            "    set up a JNLP file for a Demo Application</description>\n"+
            "        <!-- icon kind: default, splash, shortcut -->\n"+
            "    <icon href=\"images/demo.jpeg\"/>\n"+
            "    <icon kind=\"splash\" href=\"images/splash.png\"/>\n"+
            "    <offline-allowed/>\n"+
            "    <association mime-type=\"application-x/demo-file\" extensions=\"demo-file\"/> \n"+
            "    <shortcut online=\"false\" install=\"false\">\n"+
            "      <desktop/>\n"+
            "      <menu submenu=\"Example Company Apps\"/>\n"+
            "    </shortcut>\n"+
            "  </information>\n"+
            "  <information os=\"linux\">\n"+
            "    <title>Demo Running under Linux</title>\n"+
            "    <homepage href=\"docs/linuxhelp.html\">\n"+
            "  </information>\n"+
            "  <information os=\"mac os x\">\n"+
            "    <title>Demo Running under Mac OS/X</title>\n"+
            "    <homepage href=\"docs/osxhelp.html\">\n"+
            "  </information>\n"+
            "  <information os=\"windows\">\n"+
            "    <title>Demo Running under Mac OS/X</title>\n"+
            "    <homepage href=\"docs/osxhelp.html\">\n"+
            "  </information>\n"+
            "  <security>\n"+
            "    <all-permissions/>\n"+
            "  </security>\n"+
            "  <resources>\n"+
            "    <j2se version=\"1.7+\" java-vm-args=\"-esa -Xnoclassgc\"/>\n"+
            "    <jar href=\"Demo.jar\"/>\n"+
            "  </resources>\n"+
            "  <application-desc main-class=\"com.example.demo.Main\">\n"+
            "    <argument>--demo=yes</argument>\n"+
            "    <argument>--verbose</argument>\n"+
            "    <argument>-X</argument>\n"+
            "  </application-desc>\n"+
            "</jnlp>";

    public void setSignJAR(boolean signJar)
    {
        this.config.put("sign-jar", signJar );
    }
    public boolean getSignJAR()
    {
        return this.config.get("sign-jar", false);
    }
    public void setSigningPropertiesFile(String signingPropertiesFile)
    {
        this.config.put("sign-properties-file", signingPropertiesFile );
    }
    /**
     * Looks in three places in turn: the project setting, then the global
     * "sign-properties-file-default" setting, then a fixed file name.
     */
    public String getSigningPropertiesFile()
    {
        return this.config.get("sign-properties-file",
                                Util.getSettings().get("sign-properties-file-default",
                                                        new File("~/.keystore-info").toString()));
    }

    /**
     * Gathers the classes EntryPointCollector finds under each output root and keeps those that
     * declare main(String[]) themselves; getDeclaredMethod ignores inherited methods. A class
     * whose dependencies cannot be loaded throws NoClassDefFoundError, which is logged per class,
     * followed by one summary warning after the loop.
     */
    public List<Class<?>> getEntryPoints()
    {
        List<Class<?>> javaClasses = new ArrayList<>();
        for ( Binaries binaries : getBinaries() )
        {
            EntryPointCollector.collect( javaClasses, binaries.root() );
        }
        List<Class<?>> results = new ArrayList<>();
        boolean explainUnmetDependency = false;
        for ( Class<?> c : javaClasses )
        {
            try
            {
                Method m = c.getDeclaredMethod( "main", String[].class );
                // Both the PUBLIC and STATIC bits must be set and other bits are ignored, so
                // "public static final void main" qualifies while a static main that is not public
                // does not.
                if ( (m.getModifiers() & PUBLIC_STATIC) == PUBLIC_STATIC &&
                    m.getReturnType().equals(void.class) )
                {
                    Util.logger().log( Level.INFO, new StringBuilder("Entry point found: ").append(c).toString() );
                    results.add( c );
                }
            }
            catch (NoSuchMethodException x)
            {
                // no matter
            }
            catch (NoClassDefFoundError x)
            {
                Util.logger().log( Level.WARNING, new StringBuilder("Cannot inspect ").append(c).append(" (depends on ").append(x.getMessage()).append(")").toString());
                explainUnmetDependency = true;
            }
            catch (SecurityException x)
            {
                // no matter
            }
        }
        if ( explainUnmetDependency )
        {
            Util.logger().log( Level.WARNING, "The above listed issues about being unable to inspect classes in search of 'public static void main(String[])' entry points result from the fact that each class is inspected in isolation and not in the context of dependent classes, libraries, and referenced project elements available, too. Doing this is currently beyond Boxer's scope, but its implementation is under consideration.");
        }
        // Setting checkedEntryPoints to true before calling getEntryPointName() is what stops the
        // recursion. getEntryPointName() calls getEntryPoints() only while the flag is false, so
        // the flag must be set before that call or the two methods would call each other forever.
        if ( ! this.checkedEntryPoints )
        {
            // So the first time anybody asks for this, only, are we
            // going to refill the blank part of the main-class.
            this.checkedEntryPoints = true;
            // The nested call returns only a stored main-class because the flag is already true,
            // so the sole entry point is written only when exactly one exists and no main class
            // has been set.
            if ( results.size() == 1 && getEntryPointName() == null )
            {
                setEntryPointName( results.get(0).getName() );
            }
        }
        return results;
    }
    /**
     * Cleared by the constructor and set to true only in getEntryPoints.
     */
    private boolean checkedEntryPoints;
    private final static int PUBLIC_STATIC = Modifier.PUBLIC | Modifier.STATIC;

    public void setVersionExtractFilename(String filename)
    {
        this.config.put("version-extract-filename", filename);
    }
    public String getVersionExtractFilename()
    {
        return this.config.get("version-extract-filename", "");
    }
    /**
     * Writes entries as "version-extract-regex.0", ".1" and so on, then nulls out keys left over
     * from a longer old list until the first unset key; an old list of three and a new list of one
     * writes .0, nulls .1 and .2, and stops at .3.
     */
    public void setVersionExtractRegexes(List<String> regex)
    {
        int i = 0;
        for ( String s : regex )
        {
            this.config.put( new StringBuilder("version-extract-regex.").append(i).toString(), s);
            i++;
        }
        while ( true )
        {
            String key = new StringBuilder("version-extract-regex.").append(i).toString();
            if ( this.config.get( key, (String)null) != null )
            {
                this.config.put( key, (String)null );
                i++;
            }
            else // end of old list!
            {
                break;
            }
        }        
    }
    /**
     * Reads numbered keys from 0 and stops at the first unset one, so a gap ends the list. With
     * none stored it returns one default: the global "version-sample-regex" setting, or a pattern
     * whose group 1 is the quoted text after VERSION =, so the line VERSION = "1.2" yields "1.2".
     */
    public List<String> getVersionExtractRegexes()
    {
        List<String> result = new ArrayList<>();
        int i = 0;
        while ( true )
        {
            String value = this.config.get(new StringBuilder("version-extract-regex.").append(i).toString(), (String)null);
            if ( value == null )
            {
                break;
            }
            result.add( value );
            i++;
        }
        if ( result.isEmpty() )
        {
            result.add( Util.getSettings().get("version-sample-regex", "VERSION\\s*=\\s*\"(.*?)\"") );
        }
        return result;
    }
    /**
     * Same numbered-key scheme and cleanup as setVersionExtractRegexes, under the
     * "version-extract-assembly." prefix.
     */
    public void setVersionExtractAssemblies(List<String> spec)
    {
        int i = 0;
        for ( String s : spec )
        {
            this.config.put( new StringBuilder("version-extract-assembly.").append(i).toString(), s);
            i++;
        }
        while ( true )
        {
            String key = new StringBuilder("version-extract-assembly.").append(i).toString();
            if ( this.config.get( key, (String)null) != null )
            {
                this.config.put( key, (String)null );
                i++;
            }
            else // end of old list!
            {
                break;
            }
        }        
    }
    /**
     * Reads the numbered keys until the first unset one; with none stored it returns the global
     * "version-sample-assembly" setting or "$(1)".
     */
    public List<String> getVersionExtractAssemblies()
    {
        List<String> result = new ArrayList<>();
        int i = 0;
        while ( true )
        {
            String value = this.config.get(new StringBuilder("version-extract-assembly.").append(i).toString(), (String)null);
            if ( value == null )
            {
                break;
            }
            result.add( value );
            i++;
        }
        if ( result.isEmpty() )
        {
            result.add( Util.getSettings().get("version-sample-assembly", "$(1)") );
        }
        return result;
    }

    /**
     * A stored value of zero or less, or none at all, restarts the count at 1; otherwise it adds
     * one. So 0 gives 1, 41 gives 42 and -5 gives 1, and a value that overflows past
     * Long.MAX_VALUE turns negative and the next bump gives 1 again.
     */
    public long bumpBuildNumber()
    {
        long buildNumber = this.config.get("last-build-number", 0L);
        if ( buildNumber <= 0L )
        {
            buildNumber = 1L;
        }
        else
        {
            buildNumber++;
        }
        this.config.put( "last-build-number", buildNumber );
        return buildNumber;
    }
    /**
     * Reads without incrementing; only when no positive number has been stored yet does it bump
     * once, storing and returning 1.
     */
    public long currentBuildNumber()
    {
        long buildNumber = this.config.get("last-build-number", 0L);
        if ( buildNumber <= 0L )
        {
            buildNumber = bumpBuildNumber();
        }
        return buildNumber;
    }

    /**
     * Exclusions for the output directories, cached like those of Classpath but kept under one
     * fixed key shared by every Binaries root.
     */
    private List<Exclusion> binariesExclusions;
    public void setBinariesExclusions(List<Exclusion> exclusions)
    {
        if ( this.binariesExclusions == null )
        {
            this.binariesExclusions = new ArrayList<>();
        }
        else
        {
            this.binariesExclusions.clear();
        }
        this.binariesExclusions.addAll( exclusions );
        saveExclusions( "binaries-exclusion", exclusions );
    }
    public List<Exclusion> getBinariesExclusions()
    {
        if ( this.binariesExclusions == null )
        {
            this.binariesExclusions = new ArrayList<>();
            loadExclusions( "binaries-exclusion", this.binariesExclusions );
        }
        List<Exclusion> result = new ArrayList<>();
        result.addAll( this.binariesExclusions );
        return result;
    }
    public void setSourceRoot(String root)
    {
        this.config.put("source-root", root);
    }
    public String getSourceRoot()
    {
        // Defaults to "source".
        return this.config.get("source-root", "source");
    }
    public void setManifestAdditions(List<String> manifestAdditions)
    {
        this.config.put("jar-manifest-addition", manifestAdditions);
    }
    public List<String> getManifestAdditions()
    {
        // An unset value yields a new empty list, never null.
        List<String> result = this.config.get("jar-manifest-addition", (List<String>)null);
        if ( result == null ) return new ArrayList<>();
        return result;
    }

    public Workspace workspace()
    {
        return this.workspace;
    }
    /**
     * These getters return the project's own lists filled by the parser, not copies, so a change
     * made through them changes the project.
     */
    public List<Binaries> getBinaries()
    {
        return this.binaries;
    }
    public List<Classpath> getClasspath()
    {
        return this.classPaths;
    }
    public List<Library> getLibraries()
    {
        return this.libraries;
    }
    public List<ProjectReference> getProjects()
    {
        return this.projects;
    }
    /**
     * Built on the first getSubProjects call and never recomputed.
     */
    private List<ProjectReference> subProjects;
    /**
     * Collects the references of the directly referenced projects, one level deep only, leaving
     * out names already referenced directly or already collected. If this project references A, A
     * references B and C, and B references D, the result is B and C. References compare by name,
     * so duplicates are detected by name.
     */
    public List<ProjectReference> getSubProjects()
    {
        if ( this.subProjects == null )
        {
            this.subProjects = new ArrayList<>();
            processSubdependencies( this.projects, this.subProjects );
        }
        return this.subProjects;
    }
    public List<Sources> getSources()
    {
        return this.sources;
    }
    @Override
    public String toString()
    {
        return this.projectName;
    }
    @Override
    public int compareTo(Project other)
    {
        return this.projectName.toUpperCase().compareTo( other.projectName.toUpperCase() );
    }
    /**
     * Any Throwable is caught and printed, so a failure partway leaves the list holding only what
     * was added before it, and that partial list stays cached.
     */
    private void processSubdependencies(List<ProjectReference> dependentProjects,
                                         final List<ProjectReference> subProjects)
    {
        try
        {
            for (ProjectReference ref : dependentProjects)
            {
                Project p = ref.project();
                if ( p != null )
                {
                    collectDependencies( dependentProjects, subProjects, ref.project() );
                }
            }
        }
        catch (Throwable x)
        {
            x.printStackTrace();
        }
    }
    private void collectDependencies(List<ProjectReference> dependentProjects, List<ProjectReference> subProjects, Project project)
    {
        List<ProjectReference> references = project.getProjects();
        if ( references == null ) return;
        for (ProjectReference ref : references)
        {
            if ( ! dependentProjects.contains(ref) && ! subProjects.contains(ref) )
            {
                subProjects.add( ref );
            }
        }
    }

    /**
     * Each addition becomes SEP + where + SEP + file + SEP + storeAs, with the enum name as where:
     * an addition for JAR of "/x/readme.txt" stored as "doc/readme.txt" gives those three fields,
     * each preceded by SEP.
     */
    public void setAdditions(List<Addition> additions)
    {
        List<String> values = new ArrayList<>();
        for ( Addition item : additions )
        {
            values.add(
                    new StringBuilder().append(Addition.SEP).append(item.where()).append(Addition.SEP)
                            .append(item.getActualFile()).append(Addition.SEP).append(item.storeAs()).toString()
            );
        }
        this.config.put("addition", values);
    }
    /**
     * Empty stored strings are skipped without counting. StringTokenizer drops empty tokens, so a
     * value with fewer than three non-empty fields, or an unknown Where name, throws; that entry
     * is logged with its index and skipped, and tokens after the third are ignored.
     */
    public List<Addition> getAdditions()
    {
        List<Addition> result = new ArrayList<>();
        List<String> values = this.config.get("addition", (List<String>)null);
        if ( values != null )
        {
            Logger logger = Util.logger();
            int n = 0;
            for ( String pattern : values )
            {
                if ( pattern.length() > 0 )
                {
                    try
                    {
                        // The first character is the separator used between the fields
                        StringTokenizer t = new StringTokenizer(pattern.substring(1), pattern.substring(0,1));
                        Addition.Where where = Addition.Where.valueOf(t.nextToken());
                        File actual = new File(t.nextToken());
                        String stored = t.nextToken();
                        result.add( new Addition( actual, stored, where ) );
                    }
                    catch (Exception x)
                    {
                        logger.log( Level.SEVERE, new StringBuilder()
                                .append("Project ").append(this.projectName).append(" ")
                                .append("addition.").append(n).append(" is bad: ").append(pattern).toString(), x);
                    }
                    n++;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * An output directory from an "output" entry; unlike Classpath it keeps no cache and no config
     * settings, and its files are read afresh on every iteration.
     */
    public class Binaries
            implements Iterable<File>
    {
        private final int rootNameLength;
        private final String rootName;
        private final File root;

        public Binaries(File root)
        {
            this.root = root;
            this.rootName = root.toString();
            // Plus one so toRelativeName also drops the separator after the root.
            this.rootNameLength = this.rootName.length() + 1;
        }
        public File root()
        {
            return this.root;
        }
        @Override
        public Iterator<File> iterator()
        {
            List<File> result = new ArrayList<>();
            collectFiles( this.root, result );
            return result.iterator();
        }
        public String toRelativeName(File file)
        {
            String name = file.toString();
            return name.startsWith( this.rootName ) ? name.substring( this.rootNameLength ) : name;
        }

        /**
         * Same order as Classpath: subdirectory files first, depth first, then the directory's own
         * files, each level sorted.
         */
        private void collectFiles(File root, List<File> result)
        {
            File[] all = root.listFiles();
            Arrays.sort( all );
            for (File file : all)
            {
                if (file.isDirectory())
                {
                    collectFiles( file, result );
                }
            }
            for (File file : all)
            {
                if (file.isFile())
                {
                    result.add( file );
                }
            }
        }
        @Override
        public String toString()
        {
            return new StringBuilder( "Binaries(" ).append( this.root ).append( ")" ).toString();
        }
    }

    /**
     * A source folder from a "src" entry with a project-relative path; handling, exclusions and
     * reference path are stored under keys built from its relativized root.
     */
    public class Sources
            implements Iterable<File>
    {
        private List<Exclusion> exclusions;
        private final int rootNameLength;
        private final String rootName;
        private final File root;
        private final String relativeRoot;
        private static final String HANDLING_BASEKEY = "source-handling-";
        private static final String EXCLUSION_BASEKEY = "source-exclusion-";
        private static final String REFERENCE_BASEKEY = "source-reference-";
        public Sources(File root)
        {
            this.root = root;
            this.rootName = root.toString();
            this.rootNameLength = this.rootName.length() + 1;
            this.relativeRoot = relativize( this.rootName );
        }
        public File root()
        {
            return this.root;
        }
        public void setHandling(FileHandlingOption handlingType)
        {
            Project.this.config.put( HANDLING_BASEKEY+this.relativeRoot, handlingType.toString());
        }
        /**
         * Unset or unknown values fall back to IGNORE, where Library and ProjectReference fall
         * back to REFERENCE.
         */
        public FileHandlingOption getHandling()
        {
            String type = Project.this.config.get( HANDLING_BASEKEY+this.relativeRoot, (String)null );
            try
            {
                return FileHandlingOption.valueOf( type );
            }
            catch (Exception x)
            {
                return FileHandlingOption.IGNORE;
            }
        }

        public void setExclusions(List<Exclusion> exclusions)
        {
            if ( this.exclusions == null )
            {
                this.exclusions = new ArrayList<>();
            }
            else
            {
                this.exclusions.clear();
            }
            this.exclusions.addAll( exclusions );
            saveExclusions( EXCLUSION_BASEKEY+this.relativeRoot, exclusions );
        }
        public List<Exclusion> getExclusions()
        {
            if ( this.exclusions == null )
            {
                this.exclusions = new ArrayList<>();
                loadExclusions( EXCLUSION_BASEKEY+this.relativeRoot, this.exclusions );
            }
            List<Exclusion> result = new ArrayList<>();
            result.addAll( this.exclusions );
            return result;
        }
        public void setReferencePath(String path)
        {
            Project.this.config.put( REFERENCE_BASEKEY + this.relativeRoot, path );
        }
        public String getReferencePath()
        {
            return Project.this.config.get( REFERENCE_BASEKEY+this.relativeRoot, "" );
        }

        /**
         * Rescans the directory on every call, so the result reflects the current file tree.
         */
        @Override
        public Iterator<File> iterator()
        {
            List<File> result = new ArrayList<>();
            collectFiles( this.root, result );
            return result.iterator();
        }
        public String toRelativeName(File file)
        {
            String name = file.toString();
            return name.startsWith( this.rootName ) ? name.substring( this.rootNameLength ) : name;
        }

        private void collectFiles(File root, List<File> result)
        {
            File[] all = root.listFiles();
            Arrays.sort( all );
            for (File file : all)
            {
                if (file.isDirectory())
                {
                    collectFiles( file, result );
                }
            }
            for (File file : all)
            {
                if (file.isFile())
                {
                    result.add( file );
                }
            }
        }
        @Override
        public String toString()
        {
            return new StringBuilder( "Sources(" ).append( this.root ).append( ")" ).toString();
        }
    }

    /**
     * Makes config keys independent of where the workspace sits. A path under the project root
     * loses that root and its separator; one under the workspace root loses only the root and
     * keeps a leading separator; anything else is unchanged. With root /ws/demo: "/ws/demo/lib"
     * gives "lib", "/ws/other/lib" gives "/other/lib", "/opt/x.jar" stays.
     */
    private String relativize(String value)
    {
        String pRoot = this.projectRoot.toString();
        if ( value.startsWith( pRoot ) )
        {
            return value.substring( pRoot.length() + 1 );
        }
        String wRoot = workspace().root().toString();
        if ( value.startsWith( wRoot ) )
        {
            return value.substring( wRoot.length() );
        }
        return value;
    }

    /**
     * Compiles each stored pattern into an Exclusion; a pattern that does not compile is logged
     * and skipped, and the index n counts bad entries too, so it matches the position in the
     * stored list.
     */
    private void loadExclusions(String baseKey, List<Exclusion> exclusions)
    {
        List<String> exclusionPatterns = this.config.get( baseKey, (List<String>)null);
        if ( exclusionPatterns != null )
        {
            Logger logger = Util.logger();
            int n = 0;
            for ( String pattern : exclusionPatterns )
            {
                try
                {
                    Pattern p = Pattern.compile( pattern );
                    exclusions.add( new Exclusion(p) );
                }
                catch (PatternSyntaxException x)
                {
                    logger.log( Level.SEVERE, new StringBuilder()
                            .append("Project ").append(this.projectName).append(" ")
                            .append(baseKey).append(".").append(n).append(" is bad: ").append(pattern).toString(), x);
                }
                n++;
            }
        }
    }
    /**
     * Stores each exclusion's pattern source text, which loadExclusions compiles again on the next
     * load.
     */
    private void saveExclusions(String baseKey, List<Exclusion> exclusions)
    {
        List<String> values = new ArrayList<>();
        for ( Exclusion exclusion : exclusions )
        {
            values.add( exclusion.getPattern().toString() );
        }
        this.config.put( baseKey, values );
    }

    /**
     * SAX handler that only acts on classpathentry elements nested in a classpath element and
     * routes each by its kind attribute into the enclosing project's lists.
     */
    private class ClasspathXmlHandler
            extends DefaultHandler
    {
        /**
         * Set at the start of a classpath element and cleared at its end; entries outside one are
         * ignored.
         */
        private boolean inClasspath;

        ClasspathXmlHandler() {}

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            if (this.inClasspath)
            {
                if ( "classpathentry".equals(qName) )
                {
                    // An entry without a kind attribute gives null here, and switching on a null
                    // String throws NullPointerException, which ends the parse and the
                    // constructor.
                    String kind = get( attributes, "kind" );
                    String path = get( attributes, "path" );
                    // Only the text "true", in any case, counts as true; an absent attribute gives
                    // false, as does any other value.
                    boolean isExported = get( attributes, "exported", false );
                    boolean isCombinedAccessRules = get( attributes, "combineaccessrules", false );
                    switch ( kind )
                    {
                    case "lib":
                        // A path starting with "/" is absolute, or, where no such file is, in the
                        // workspace, as Eclipse names a JAR of another project ("/Other/lib/x.jar");
                        // any other path is resolved against the project root.
                        File ref = path.startsWith("/") ?
                                        new File(path) :
                                        new File( Project.this.root(), path);
                        if ( path.startsWith("/") && ! ref.exists() )
                        {
                            ref = new File( Project.this.workspace.root(), path );
                        }
                        // A path naming a file becomes a Library; anything else, a directory or a
                        // path that does not exist, becomes a Classpath.
                        if ( ref.isFile() )
                        {
                            Project.this.libraries.add( new Library( ref ) );
                        }
                        else
                        {
                            Project.this.classPaths.add( new Classpath( ref ) );
                        }
                        break;

                    case "output":
                        // Output paths are always resolved against the project root.
                        Project.this.binaries.add( new Binaries( new File( Project.this.root(), path) ) );
                        break;

                    case "src":
                        if ( path.startsWith("/") )
                        {
                            // Removes every slash, so "/Other" names project "Other", and "/a/b"
                            // would become "ab".
                            String name = path.replaceAll("/", "");
                            Project.this.projects.add( new ProjectReference(Project.this.workspace,
                                                                            name, isExported, isCombinedAccessRules) );
                        }
                        else
                        {
                            Project.this.sources.add( new Sources( new File( Project.this.root(), path ) ) );
                        }
                        break;

                    // Container entries and any unrecognised kind add nothing.
                    case "con":
                    default:
                        break;
                    }
                }
            }
            else if ("classpath".equals(qName))
            {
                this.inClasspath = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if ( "classpathentry".equals(qName) )
            {
                // Nothing happens here yet.
            }
            else if ("classpath".equals(qName))
            {
                this.inClasspath = false;
            }
        }
        /**
         * Looks the attribute up by qualified name and returns null when it is absent.
         */
        private String get(Attributes attributes, String key)
        {
            int index = attributes.getIndex( key );
            if ( index < 0 ) return null;
            return attributes.getValue( index );
        }
        private boolean get(Attributes attributes, String key, boolean defaultValue)
        {
            String value = get( attributes, key );
            if ( value == null )
            {
                return defaultValue;
            }
            else
            {
                return "true".equalsIgnoreCase( value );
            }
        }
    }

    private final Workspace workspace;
    private final String projectName;
    private final File projectRoot;
    /**
     * Created at declaration and filled by ClasspathXmlHandler during construction, in the order
     * the entries appear in .classpath.
     */
    private final List<ProjectReference> projects = new ArrayList<>();
    private final List<Sources> sources = new ArrayList<>();
    private final List<Library> libraries = new ArrayList<>();
    private final List<Classpath> classPaths = new ArrayList<>();
    private final List<Binaries> binaries = new ArrayList<>();
    /**
     * Shared by the project and all its inner elements; each element keeps its settings apart from
     * the others by key prefix and relativized path.
     */
    private final Config config;
}
