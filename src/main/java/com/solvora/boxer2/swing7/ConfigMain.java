/*
 * Builds the main Swing form that edits a Project's packaging settings, and writes each edit back
 * to the project as soon as the user commits it. The constructor fills every control from the
 * project's current values and lays them out in one Form, with nested forms for keystore,
 * distribution and version extraction. It then registers one shared handler whose modified method
 * matches the event source against each control and calls the matching project setter. The JNLP
 * checkbox also drives the sign-JAR checkbox and the ConfigJNLP panel passed in, so the two tabs
 * agree. Separate document and focus listeners refresh a ${VERSION} preview on each keystroke and
 * save the regex and assembly history when focus leaves, and a static helper formats that preview
 * within lengths read from settings.
 */
package com.solvora.boxer2.swing7;

import com.solvora.Filename;
import com.solvora.Settings;
import com.solvora.boxer2.Builder;
import com.solvora.boxer2.Project;
import com.solvora.boxer2.Util;
import com.solvora.swing.ComboText;
import com.solvora.swing.FilePicker;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

/**
 * The primary configuration panel for Boxer.
 */
public class ConfigMain extends ConfigurationPanel
{
  private static final long serialVersionUID = -8057937483182427756L;

  /**
   * Static, so every instance shares it, and each constructor call overwrites it from settings. A
   * preview longer than this many characters gets trimmed.
   */
  private static int        versionMaxLenShow = 30;
  /**
   * Number of characters kept when a preview is trimmed; an ellipsis is appended after them.
   */
  private static int        versionMaxLenTrim = 28;

  /**
   * Panel to configure a Project.
   *
   * @param project
   *          The Project instance to configure.
   * @param cfgJNLP
   *          The JNLP configuration panel.
   */
  public ConfigMain( final Project project, final ConfigJNLP cfgJNLP )
  {
    super( new BorderLayout() );

    final Form form = new Form( new Insets( 4, 8, 4, 0 ) );
    form.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
    form.setName( "ConfigMain" );

    final Settings config = Util.getSettings();
    // Both limits are reloaded from settings each time a panel is built; defaults are 30 to show
    // and 28 to keep.
    versionMaxLenShow = config.get( "version-preview-show-max", 30 );
    // The default keep length is the smaller of the show limit and 28, so a show limit of 20 also
    // gives a keep length of 20 and a trimmed preview stays within the show limit.
    versionMaxLenTrim = config.get( "version-preview-trim-max", Math.min( versionMaxLenShow, 28 ) );

    final JTextField descriptionField = new JTextField( project.getDescription() );
    final JLabel descriptionLabel = new JLabel( "Description:", SwingConstants.TRAILING );
    descriptionLabel.setLabelFor( descriptionField );
    this.setToolTipText( "Descriptive text or title for this project", descriptionLabel, descriptionField );

    final JCheckBox isSubproject = new JCheckBox( "Depends on another project for packaging (not an independent project)", project.isSubproject() );
    this.setToolTipText( "<html>" +
                         "Indicate that this project is<br>" +
                         "not intended to be packaged<br>" +
                         "by itself, but rather as part of<br>" +
                         "another project.",
                         isSubproject );

    final File workingDirectory = new File( project.getWorkingDirectory() );
    final FilePicker workingDirectoryField = new FilePicker( workingDirectory, true, JFileChooser.DIRECTORIES_ONLY, null, null );
    final JLabel workingDirectoryLabel = new JLabel( "Working directory:", SwingConstants.TRAILING );
    workingDirectoryLabel.setLabelFor( workingDirectoryField );
    this.setToolTipText( "<html>" +
                         "A directory where temporary files<br>" +
                         "can be extracted and assembled.<br>" +
                         "This requires as much as all the<br>" +
                         "space going into the deliverable.",
                         workingDirectoryLabel, workingDirectoryField );

    final File jarFile = new File( project.getOutputJarFile() );
    final FilePicker jarFilenameField = new FilePicker( jarFile, true, JFileChooser.FILES_ONLY, null, null );
    final JLabel jarFilenameLabel = new JLabel( "JAR filename:", SwingConstants.TRAILING );
    jarFilenameLabel.setLabelFor( jarFilenameField );
    this.setToolTipText( "<html>" +
                         "The executable JAR file to create.<br>" +
                         "~/ represents your home directory.<br>" +
                         "${VERSION} is the version tag.<br>" +
                         "${USER} is your login name.<br>" +
                         "${OS} is the operating system name<br>" +
                         "${BUILD} is the current build number.",
                         jarFilenameLabel, jarFilenameField );

    final JCheckBox buildJNLP = new JCheckBox( "Build JNLP (Java Network Launch Protocol) file, see JNLP tab above", project.getBuildJNLP() );
    this.setToolTipText( "<html>" +
                         "Launching Java tools through a URL or from the<br>" +
                         "desktop requires the JAR to be properly signed,<br>" +
                         "and the .jnlp file contents to be configured on<br>" +
                         "the 'JNLP' tab above.",
                         buildJNLP );
    // Brings the JNLP tab in line with the project's saved flag before any listener exists; later
    // changes reach it through the buildJNLP branch of the shared handler.
    cfgJNLP.setSelected( buildJNLP.isSelected() );

    // Only stays visible when Builder reports no jarsigner binary; otherwise it is hidden near the
    // end of the constructor.
    final JLabel missingJarsignerLabel = new JLabel( "\u2014 No JarSigner, click here to select the program" );
    missingJarsignerLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    missingJarsignerLabel.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 0 ) );
    missingJarsignerLabel.setForeground( Color.blue );

    // Starts checked when either signing or JNLP is on, because a JNLP build needs a signed JAR.
    // While JNLP is on the box is also disabled, so signing can't be turned off underneath it.
    final JCheckBox signJar = new JCheckBox( "Sign JAR", ( project.getSignJAR() || project.getBuildJNLP() ) );
    if ( project.getBuildJNLP() ) {
      signJar.setEnabled( false );
    }
    this.setToolTipText( "<html>" +
                         "Digitally sign the JAR file contents with your private key,<br>" +
                         "which provides assurance to recipients of the JAR file's<br>" +
                         "origin. This is required for JNLP-delivered applications.",
                         signJar );
    final JPanel signJarPane = new JPanel( new BorderLayout() );
    signJarPane.add( "West", signJar );
    signJarPane.add( "Center", missingJarsignerLabel );

    final File keystoreSecretsFile = new File( project.getSigningPropertiesFile() );
    final FilePicker keystoreSecretsField = new FilePicker( keystoreSecretsFile, true, JFileChooser.FILES_ONLY, null, null );
    final JLabel keystoreSecretsLabel = new JLabel( "Keystore secrets file:", SwingConstants.TRAILING );
    keystoreSecretsLabel.setLabelFor( keystoreSecretsField );
    this.setToolTipText( "File containing secrets for accessing the keystore", keystoreSecretsLabel, keystoreSecretsField );
    final JButton keystoreSecretsEdit = new JButton( "Edit\u2026", Images.getIcon( "/img/pencil.png" ) );
    this.setToolTipText( "Edit the secrets needed to access the keystore", keystoreSecretsEdit );

    final JTextField tsaField = new JTextField( 32 );
    final JLabel tsaLabel = new JLabel( "Timestamp Authority URL:", SwingConstants.TRAILING );
    tsaLabel.setLabelFor( tsaField );
    this.setToolTipText( "<html>" +
                         "Applying a timestamp when you sign a JAR allows<br>" +
                         "you to prove that you signed the JAR while your<br>" +
                         "code signing certificate was still valid. Your JAR<br>" +
                         "can be validated after the certificate has expired,<br>" +
                         "which prolongs the life of your software. Search<br>" +
                         "'<i>timestamp server URL</i>' for a TSA Server that you<br>" +
                         "can use (enter its URL here). Leave blank to skip.",
                         tsaLabel, tsaField );

    // Keystore secrets and timestamp rows sit in their own form so the sign-JAR handler can show
    // or hide them together.
    final Form keystoreForm = new Form();
    keystoreForm.setName( "ConfigMain.keystoreSecretsForm" );
    keystoreForm.addRow( keystoreSecretsLabel, keystoreSecretsField, keystoreSecretsEdit );
    keystoreForm.addRow( tsaLabel, tsaField, 2, null );

    // Editable, so the user may type a class name that is not among the detected entry points.
    final JComboBox<String> mainClassField = new JComboBox<>();
    mainClassField.setEditable( true );
    final String chosenEntryPoint = project.getEntryPointName();
    // A saved entry point is added first; since it is the first item of an empty model, it becomes
    // the initial selection.
    if ( chosenEntryPoint != null ) {
      mainClassField.addItem( chosenEntryPoint );
    }

    // Depth of the shallowest candidate seen so far, counted in dots; starts at the int maximum so
    // the first candidate always wins.
    int uppermostLevel = Integer.MAX_VALUE;
    String uppermostClass = null;

    final List<Class<?>> javaEntryPoints = project.getEntryPoints();
    for ( final Class<?> entryPoint : javaEntryPoints ) {
      final String name = entryPoint.getName();
      // Skips the saved entry point, because it was already added at the top, so it is not listed
      // twice.
      if ( ( chosenEntryPoint != null ) &&
           ( chosenEntryPoint.equals( name ) ) )
      {
        continue;
      }
      mainClassField.addItem( name );
      // The shallowest class is only sought when nothing was saved. For example, com.a.Main has 2
      // dots and Main has 0, so Main wins. The strict less-than means the first class found wins a
      // tie.
      if ( chosenEntryPoint == null ) {
        // prefer the entry point with the fewest package levels
        int dots = 0;
        for ( int i=0, len=name.length() ; i<len ; i++ ) {
          final char ch = name.charAt( i );
          if ( ch == '.' ) {
            dots++;
          }
        }
        if ( dots < uppermostLevel ) {
          uppermostLevel = dots;
          uppermostClass = name;
        }
      }
    }

    // Stores the automatic pick in the project at once, so the project holds an entry point even
    // if the user never touches the combo box.
    if ( ( chosenEntryPoint == null )
         && ( uppermostClass != null ) )
    {
      mainClassField.setSelectedItem( uppermostClass );
      project.setEntryPointName( uppermostClass );
    }

    final JLabel mainClassLabel = new JLabel( "Entry point:", SwingConstants.TRAILING );
    mainClassLabel.setLabelFor( mainClassField );
    this.setToolTipText( "<html>" +
                         "The main class, where execution begins. The available<br>" +
                         "choices include all classes with a method signature<br>" +
                         "<br>&nbsp;&nbsp;&nbsp;&nbsp;<code>public static void main( String[] )</code><br><br>" +
                         "You may enter a different classname; the value in this<br>" +
                         "field becomes the JAR manifest's 'Main-Class' parameter.",
                         mainClassLabel, mainClassField );

    // The field keeps whatever the project holds; the leading '/' is only added by the shared
    // handler when the text is committed.
    final JTextField splashImageField = new JTextField( project.getSplashImageName() );
    final JLabel splashImageLabel = new JLabel( "Splash image name:", SwingConstants.TRAILING );
    splashImageLabel.setLabelFor( splashImageField );
    this.setToolTipText( "<html>" +
                         "The Java SplashScreen image filename as<br>" +
                         "packaged in the JAR file. A leading '/' will<br>" +
                         "be supplied if you omit it.",
                         splashImageLabel, splashImageField );
    final JButton pickSplashImage = new JButton( "Pick\u2026", Images.getIcon( "/img/folder.png" ) );
    pickSplashImage.setToolTipText( "Pick file" );
    final JPanel splashImagePane = new JPanel( new BorderLayout() );
    splashImagePane.add( "Center", splashImageField );
    splashImagePane.add( "East", pickSplashImage );

    // Its item listener shows or hides the distribution rows below.
    final JCheckBox mkDistro = new JCheckBox( "Create distribution archive file", project.createDistributionFile() );
    this.setToolTipText( "<html>" +
                         "Generate a distributable archive file<br>" +
                         "containing the JAR and all dependent<br>" +
                         "JARs (if your project has externally<br>" +
                         "referenced library JARs).",
                         mkDistro );
    final File distroFile = new File( project.getDistributionFile() );
    final FilePicker distroField = new FilePicker( distroFile, true, JFileChooser.FILES_ONLY, null, null );
    final JLabel distroLabel = new JLabel( "Archive filename:", SwingConstants.TRAILING );
    distroLabel.setLabelFor( distroField );
    this.setToolTipText( "<html>" +
                         "The distributable archive file to create.<br>" +
                         "~/ represents your home directory.<br>" +
                         "${VERSION} is the version tag.<br>" +
                         "${USER} is your login name.<br>" +
                         "${OS} is the operating system name<br>" +
                         "${BUILD} is the current build number.",
                         distroLabel, distroField );
    final JTextField distroSubdirField = new JTextField( project.getDistributionSubdir() );
    final JLabel distroSubdirLabel = new JLabel( "In-archive root:", SwingConstants.TRAILING );
    distroSubdirLabel.setLabelFor( distroSubdirField );
    this.setToolTipText( "<html>" +
                         "Subdirectory within distribution archive. It<br>" +
                         "defaults to the project name and resolves<br>" +
                         "${VERSION}, ${USER}, ${OS}, and ${BUILD}.",
                         distroSubdirLabel, distroSubdirField );
    // Archive filename and in-archive root are grouped so the mkDistro handler can hide both
    // together.
    final Form distroForm = new Form();
    distroForm.setName( "ConfigMain.distroForm" );
    distroForm.addRow( distroLabel, distroField );
    distroForm.addRow( distroSubdirLabel, distroSubdirField );

    final List<String> digestNames = Util.getMessageDigestAlgorithms( project );
    // Sorted so the checkboxes appear in alphabetical order of algorithm name.
    Collections.sort( digestNames );
    final JPanel digestsField = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    final List<JCheckBox> digestChoices = new ArrayList<>();
    boolean isFirst = true;
    for ( final String algorithm : digestNames ) {
      // Turns the algorithm name into a file extension by dropping dashes and lowering case, e.g.
      // SHA-256 becomes .sha256.
      final String ext = "." + algorithm.replace( "-", "" ).toLowerCase();
      final JCheckBox b = new JCheckBox( ext, project.isDigestPicked( algorithm ) );

      // Algorithms flagged as legacy get a warning tooltip and dark red text; they can still be
      // picked.
      if ( Util.isLegacyMessageDigestAlgorithm( algorithm ) ) {
        b.setToolTipText( "<html>" +
                          "This appears to be a legacy algorithm, and<br>" +
                          "may become unavailable in the future.<br>" +
                          "<br>" +
                          "Create a digest signature file with " + ext + "<br>" +
                          "filename extension, based on the " + algorithm + "<br>" +
                          "algorithm." );
        b.setForeground( Color.red.darker() );
      } else {
        b.setToolTipText( "<html>" +
                          "Create a digest signature file<br>" +
                          "with " + ext + " filename extension,<br>" +
                          "based on the " + algorithm + " algorithm." );
      }
      // The algorithm name is stored as the component name so the shared handler can pass it back
      // to setDigestPicked.
      b.setName( algorithm );
      digestChoices.add( b );

      // A blank label goes between checkboxes, never before the first, to space them in the flow
      // layout.
      if ( isFirst ) {
        isFirst = false;
      } else {
        digestsField.add( new JLabel( "     " ) );
      }
      digestsField.add( b );
    }
    final JLabel digestsLabel = new JLabel( "Digest signature files:" );
    digestsLabel.setLabelFor( digestsField );
    digestsLabel.setToolTipText( "<html>" +
                                 "Create digest signature file(s) to be<br>" +
                                 "uploaded along with the JAR to allow<br>" +
                                 "verification of the JAR's integrity." );

    final JLabel versionExtractLabel = new JLabel( "Define ${VERSION} tag:", SwingConstants.TRAILING );
    versionExtractLabel.setBorder( BorderFactory.createEmptyBorder( 7, 0, 0, 0 ) );
    versionExtractLabel.setToolTipText( "<html>" +
                                        "An optional ${VERSION} tag can be<br>" +
                                        "used in JAR and Archive filenames." );
    // Like the other pickers, it is seeded from the project's saved value; changes are saved only
    // when focus leaves it.
    final File versionSource = new File( project.getVersionExtractFilename() );
    final FilePicker versionFilenameField = new FilePicker( versionSource, true, JFileChooser.FILES_ONLY, null, null );
    final JLabel versionFilenameLabel = new JLabel( "From source file:", SwingConstants.TRAILING );
    versionFilenameLabel.setLabelFor( versionFilenameField );
    this.setToolTipText( "<html>" +
                         "The source file from which information is<br>" +
                         "to be extracted that forms the value of a<br>" +
                         "${VERSION} tag that can be used in the<br>" +
                         "JAR and Archive filenames. A leading '/'<br>" +
                         "refers to the workspace, otherwise the<br>" +
                         "path is relative to the project.",
                         versionFilenameLabel, versionFilenameField );
    // Each history combo keeps its own model so the focus handlers below can read every remembered
    // entry, not just the one shown.
    final MutableComboBoxModel<String> versionRegexModel = new DefaultComboBoxModel<>();
    final ComboText versionRegexField = new ComboText( versionRegexModel, 20 );
    versionRegexField.setEditable( true );
    // Loads the saved regex history into the combo box.
    versionRegexField.add( project.getVersionExtractRegexes() );
    final JLabel versionRegexLabel = new JLabel( "Extract by Regex:", SwingConstants.TRAILING );
    versionRegexLabel.setLabelFor( versionRegexField );
    this.setToolTipText( "<html>" +
                         "The regular expression that finds one or more<br>" +
                         "parts of the ${VERSION} tag in the source, and<br>" +
                         "each part must be enclosed in parentheses to<br>" +
                         "mark it as a 'group' (see Assembly for more)",
                         versionRegexLabel, versionRegexField );
    final MutableComboBoxModel<String> versionAssemblyModel = new DefaultComboBoxModel<>();
    final ComboText versionAssemblyField = new ComboText( versionAssemblyModel, 20 );
    versionAssemblyField.setEditable( true );
    versionAssemblyField.add( project.getVersionExtractAssemblies() );
    final JLabel versionAssemblyLabel = new JLabel( "Assemble tag:", SwingConstants.TRAILING );
    versionAssemblyLabel.setLabelFor( versionAssemblyField );
    this.setToolTipText( "<html>" +
                         "The text to become the ${VERSION}.<br>" +
                         "References to the 'groups' from the<br>" +
                         "regex takes the form $(1), $(2), etc.<br>" +
                         "You need not reference all groups.",
                         versionAssemblyLabel, versionAssemblyField );
    // Starts empty; the real text is set once the document listeners are registered, and after
    // that on each edit.
    final JLabel versionPreview = new JLabel( "" );
    versionPreview.setToolTipText( "<html>" +
                                   "Preview the value of<br>" +
                                   "the ${VERSION} tag" );
    final JPanel versionPreviewPanel = new JPanel( new BorderLayout() );
    versionPreviewPanel.add( "Center", versionAssemblyField );
    versionPreviewPanel.add( "East", versionPreview );
    final Form versionExtractForm = new Form();
    versionExtractForm.setName( "ConfigMain.versionExtract" );
    versionExtractForm.addRow( versionFilenameLabel, versionFilenameField );
    versionExtractForm.addRow( versionRegexLabel, versionRegexField );
    versionExtractForm.addRow( versionAssemblyLabel, versionPreviewPanel );

    // Rows appear in the order they are added here, not the order the controls were built, so the
    // working directory row comes near the end.
    form.addRow( descriptionLabel, descriptionField );
    form.addRow( null, isSubproject );
    form.addRow( jarFilenameLabel, jarFilenameField );
    form.addRow( null,  buildJNLP );
    form.addRow( null, signJarPane );
    form.addRow( null, keystoreForm );
    form.addRow( mainClassLabel, mainClassField );
    form.addRow( splashImageLabel, splashImagePane );
    form.addRow( null, mkDistro );
    form.addRow( null, distroForm );
    form.addRow( digestsLabel, digestsField );
    form.addRow( workingDirectoryLabel, workingDirectoryField );
    // The version section gets its own heading label, and its nested form carries the filename,
    // regex and assembly rows.
    form.addRow( versionExtractLabel, true, versionExtractForm );

    // One listener serves text fields, checkboxes, buttons and the combo box; modified receives
    // the component that changed and the chain below picks the setter by identity. A control not
    // listed here changes nothing in the project.
    final ComponentListener combinedHandler = new ComponentListener() {
      @Override
      public void modified( final Object source )
      {
        if ( source == descriptionField ) {
          project.setDescription( descriptionField.getText() );
        } else if ( source == isSubproject ) {
          project.setSubproject( isSubproject.isSelected() );
        } else if ( source == jarFilenameField.getJTextField() ) {
          String name = jarFilenameField.getText().trim();
          // A blank JAR name falls back to the project name under the project root, e.g. a project
          // named demo gives root/demo.jar. The field itself stays blank.
          if ( name.length() == 0 ) {
            name = new File( project.root(), project.name() + ".jar" ).toString();
          }
          project.setOutputJarName( name );
        } else if ( source == workingDirectoryField.getJTextField() ) {
          final String name = workingDirectoryField.getText().trim();
          // Blank text is stored as null rather than an empty string, which clears the setting.
          // The keystore secrets branch below does the same.
          project.setWorkingDirectory( ( name.length() == 0 ) ? null : name );
        } else if ( source == keystoreSecretsField.getJTextField() ) {
          final String name = keystoreSecretsField.getText().trim();
          project.setSigningPropertiesFile( ( name.length() == 0 ) ? null : name );
        } else if ( source == buildJNLP ) {
          final boolean isSelected = buildJNLP.isSelected();
          project.setBuildJNLP( isSelected );
          // Turning JNLP on forces signing: checking signJar fires its own item event, which saves
          // the sign flag and shows the keystore rows through the signJar branch. Turning JNLP off
          // only re-enables the box and leaves it checked.
          if ( isSelected ) {
            signJar.setEnabled( false );
            signJar.setSelected( true );
            cfgJNLP.setSelected( true );
          } else {
            cfgJNLP.setSelected( false );
            signJar.setEnabled( true );
          }
        } else if ( source == signJar ) {
          final boolean isSelected = signJar.isSelected();
          project.setSignJAR( isSelected );
          // Keystore rows are shown only while signing is on; revalidate makes the outer form redo
          // its layout for the changed height.
          keystoreForm.setVisible( isSelected );
          form.revalidate();
          // Focus goes back to the checkbox only while it is enabled, which is not the case when
          // JNLP forced it on.
          if ( signJar.isEnabled() ) {
            signJar.requestFocusInWindow();
          }
        } else if ( source == mkDistro ) {
          final boolean isSelected = mkDistro.isSelected();
          project.setCreateDistributionFile( isSelected );
          distroForm.setVisible( isSelected );
          form.revalidate();
          if ( mkDistro.isEnabled() ) {
            mkDistro.requestFocusInWindow();
          }
        } else if ( source == distroField.getJTextField() ) {
          String name = distroField.getText().trim();
          // A blank archive name falls back to the project name with .tar.gz inside the working
          // directory, e.g. workdir/demo.tar.gz; the field stays blank.
          if ( name.length() == 0 ) {
            name = new File( project.getWorkingDirectory(), project.name() + ".tar.gz" ).toString();
          }
          project.setDistributionName( name );
        } else if ( source == distroSubdirField ) {
          // Unlike the file fields, a blank subdirectory is stored as an empty string, not null.
          final String name = distroSubdirField.getText().trim();
          project.setDistributionSubdir( name );
        } else if ( digestChoices.contains( source ) ) {
          // The cast holds because digestChoices contains only the checkboxes made above; the
          // component name carries the algorithm.
          JCheckBox d = (JCheckBox)source;
          final boolean isSelected = d.isSelected();
          project.setDigestPicked( d.getName(), isSelected );
        } else if ( source == mainClassField ) {
          project.setEntryPointName( mainClassField.getSelectedItem().toString() );
        } else if ( source == splashImageField ) {
          // A name without a leading slash gets one and the field is rewritten to match, e.g.
          // img/splash.png becomes /img/splash.png. An empty field clears the setting by storing
          // null.
          boolean updateField = false;
          String fname = splashImageField.getText();
          if ( ( fname.length() > 0 )
               && ( ! fname.startsWith( "/" ) ) )
          {
            fname = "/" + fname;
            updateField = true;
          }
          project.setSplashImageName( ( fname.length() == 0 ) ? null : fname );
          if ( updateField ) {
            splashImageField.setText( fname );
          }
        } else if ( source == pickSplashImage ) {
          // The chooser and its root list are built on the first click only. Classpath roots are
          // collected once, from this project and every project it references, and the chooser
          // reuses them on later clicks.
          if ( this.splashImageChooser == null ) {
            final File home = getProjectClasspaths( project, this.rootsList );
            final File[] roots = new File[this.rootsList.size()];
            this.rootsList.toArray( roots );
            final FileSystemView fsv = new ProjectClasspathView( roots, home );
            this.splashImageChooser = new JFileChooser( fsv );
            this.splashImageChooser.setDialogTitle( "Pick Splash Image File" );
            this.splashImageChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
          }

          // File -> Open
          if ( this.splashImageChooser.showOpenDialog( ConfigMain.this ) == JFileChooser.APPROVE_OPTION ) {
            final File splashImageFile = this.splashImageChooser.getSelectedFile();
            String fname = splashImageFile.toString();
            // The first root that is a prefix of the chosen path is cut off, so the name is
            // relative to the classpath root. For example, root /p/bin and file /p/bin/img/s.png
            // give /img/s.png.
            for ( final File root : this.rootsList ) {
              if ( fname.startsWith( root.toString() ) ) {
                fname = fname.substring( root.toString().length() );
                break;
              }
            }
            // The result is written to both the field and the project directly, without going
            // through the slash-adding branch.
            splashImageField.setText( fname );
            project.setSplashImageName( fname );
          }
        }
      }

      // Fills rootsList with the roots of every reachable project and returns the first root as
      // the chooser's home directory, or null when none were found.
      private File getProjectClasspaths( final Project project, final List<File> rootsList )
      {
        final Set<Project> done = new HashSet<>();
        getProjectClasspaths( project, rootsList, done );
        return ( rootsList.isEmpty() ) ? null : rootsList.get( 0 );
      }

      // Depth-first walk: the project's own classpath roots come first, then those of each
      // referenced project. Marking a project done before recursing stops cycles and repeat
      // visits. Two projects sharing a root add it twice, since the list does not remove
      // duplicates.
      private void getProjectClasspaths( final Project project, final List<File> rootsList, final Set<Project> done )
      {
        done.add( project );
        final List<Project.Classpath> classpaths = project.getClasspath();
        if ( classpaths != null ) {
          for ( final Project.Classpath cp : classpaths ) {
            rootsList.add( cp.root() );
          }
        }
        final List<Project.ProjectReference> projectRefs = project.getProjects();
        if ( projectRefs != null ) {
          for ( final Project.ProjectReference pRef : projectRefs ) {
            final Project p = pRef.project();
            if ( ! done.contains( p ) ) {
              getProjectClasspaths( p, rootsList, done );
            }
          }
        }
      }

      // Both fields belong to the one handler instance, so the collected roots and the chooser
      // survive from one click to the next.
      private final List<File>   rootsList         = new ArrayList<>();
      private JFileChooser splashImageChooser;
    };

    // Text fields get both action and focus listeners, so pressing Enter or leaving the field
    // commits the text. Checkboxes use item listeners, and the combo box and button use action
    // listeners.
    descriptionField.addFocusListener( combinedHandler );
    descriptionField.addActionListener( combinedHandler );
    isSubproject.addItemListener( combinedHandler );
    jarFilenameField.getJTextField().addActionListener( combinedHandler );
    jarFilenameField.getJTextField().addFocusListener( combinedHandler );
    workingDirectoryField.getJTextField().addActionListener( combinedHandler );
    workingDirectoryField.getJTextField().addFocusListener( combinedHandler );
    keystoreSecretsField.getJTextField().addActionListener( combinedHandler );
    keystoreSecretsField.getJTextField().addFocusListener( combinedHandler );
    buildJNLP.addItemListener( combinedHandler );
    signJar.addItemListener( combinedHandler );
    splashImageField.addActionListener( combinedHandler );
    splashImageField.addFocusListener( combinedHandler );
    pickSplashImage.addActionListener( combinedHandler );
    mkDistro.addItemListener( combinedHandler );
    distroField.getJTextField().addActionListener( combinedHandler );
    distroField.getJTextField().addFocusListener( combinedHandler );
    distroSubdirField.addActionListener( combinedHandler );
    distroSubdirField.addFocusListener( combinedHandler );
    mainClassField.addActionListener( combinedHandler );
    for ( final JCheckBox d : digestChoices ) {
      d.addItemListener( combinedHandler );
    }
    // Opens the signing-properties editor for the file currently in the field. The dialog is
    // modal, so setVisible blocks until the user closes it and dispose runs afterwards.
    keystoreSecretsEdit.addActionListener( new ActionListener() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void actionPerformed( final ActionEvent e )
      {
        try {
          final JDialog dialog = new JDialog( (Frame)null, true );
          // The file comes from the field text as typed, not from the project, so an edit not yet
          // committed is still used.
          final File curFile = Filename.resolveTilde( keystoreSecretsField.getText() );
          final SigningPropertiesEditor editor = new SigningPropertiesEditor( curFile, dialog );
          final List<Image> imageIcons = new ArrayList<>();
          // Several icon sizes are supplied so the platform can choose the best fit for the title
          // bar and task switcher.
          imageIcons.add( Images.getImage( "/img/boxer2-96.png" ) );
          imageIcons.add( Images.getImage( "/img/boxer2-64.png" ) );
          imageIcons.add( Images.getImage( "/img/boxer2-48.png" ) );
          imageIcons.add( Images.getImage( "/img/boxer2-32.png" ) );
          imageIcons.add( Images.getImage( "/img/boxer2-24.png" ) );
          imageIcons.add( Images.getImage( "/img/boxer2-16.png" ) );
          dialog.setIconImages( imageIcons );
          dialog.setTitle( "Editing " + curFile );
          dialog.add( new JScrollPane( editor ) );
          dialog.pack();
          dialog.setLocationRelativeTo( keystoreSecretsField );
          dialog.setVisible( true );
          dialog.dispose();
        } catch ( final IllegalStateException ex ) {
        }
      }
    } );

    // Recomputes the ${VERSION} preview on every text insertion or removal in any of the three
    // version fields.
    final DocumentListener versionUpdater = new DocumentListener() {
      @Override
      public void changedUpdate( final DocumentEvent e )
      {
        // Do nothing
      }

      @Override
      public void insertUpdate( final DocumentEvent e )
      {
        updatePreview();
      }

      @Override
      public void removeUpdate( final DocumentEvent e )
      {
        updatePreview();
      }

      private void updatePreview()
      {
        // Reads all three fields live, so the preview reflects uncommitted text even though the
        // project is only updated on focus loss.
        versionPreview.setText( updateVersionPreview( project,
                                                     versionFilenameField.getText(),
                                                     versionRegexField.getText(),
                                                     versionAssemblyField.getText() ) );
      }
    };
    // The filename picker's document is reached through its inner text field; the ComboText fields
    // accept the listener directly.
    versionFilenameField.getJTextField().getDocument().addDocumentListener( versionUpdater );
    versionRegexField.addDocumentListener( versionUpdater );
    versionAssemblyField.addDocumentListener( versionUpdater );

    versionFilenameField.getJTextField().addFocusListener( new FocusListener() {
      @Override
      public void focusGained( final FocusEvent event )
      {
      }

      @Override
      public void focusLost( final FocusEvent event )
      {
        // The filename is saved only when focus leaves the field, not on each keystroke, and blank
        // text is stored as is.
        project.setVersionExtractFilename( versionFilenameField.getText() );
      }
    } );
    versionRegexField.addFocusListener( new FocusListener() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void focusGained( final FocusEvent e )
      {
      }

      @Override
      public void focusLost( final FocusEvent e )
      {
        final List<String> versionRegexes = new ArrayList<>();
        // Keeps at most the configured number of history entries, default 20, taken in model
        // order; a model with 25 entries saves its first 20.
        final int max = Math.min( config.get( "version-remember-regex-max", 20 ),
                                  versionRegexModel.getSize() );
        for ( int i=0 ; i<max ; i++ ) {
          versionRegexes.add( versionRegexModel.getElementAt( i ) );
        }
        project.setVersionExtractRegexes( versionRegexes );
      }
    } );
    versionAssemblyField.addFocusListener( new FocusListener() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void focusGained( final FocusEvent e )
      {
      }

      @Override
      public void focusLost( final FocusEvent e )
      {
        final List<String> versionAssemblies = new ArrayList<>();
        // Same cap as the regex history, but read from a separate setting.
        final int max = Math.min( config.get( "version-remember-assembly-max", 20 ),
                                  versionAssemblyModel.getSize() );
        for ( int i=0 ; i<max ; i++ ) {
          versionAssemblies.add( versionAssemblyModel.getElementAt( i ) );
        }
        project.setVersionExtractAssemblies( versionAssemblies );
      }
    } );

    // Sets the initial preview, because the document listeners only run on later edits.
    versionPreview.setText( updateVersionPreview( project,
                                                 versionFilenameField.getText(),
                                                 versionRegexField.getText(),
                                                 versionAssemblyField.getText() ) );

    // Sets initial visibility from the checkboxes, because item listeners fire only when a state
    // changes, not for the starting value.
    keystoreForm.setVisible( signJar.isSelected() );
    distroForm.setVisible( mkDistro.isSelected() );
    form.revalidate();

    // With no jarsigner found, the label acts as a link that lets the user pick one.
    if ( Builder.getJarSignerBinary() == null ) {
      missingJarsignerLabel.addMouseListener( new MouseAdapter() {
        private JFileChooser fileChooser;
        @Override
        @SuppressWarnings("synthetic-access")
        public void mouseClicked( final MouseEvent e )
        {
          // Created on first click and then reused, so later clicks open in the last folder
          // visited; the first opens in the user's home directory.
          if ( this.fileChooser == null ) {
            this.fileChooser = new JFileChooser();
            this.fileChooser.setCurrentDirectory( new File( System.getProperty( "user.home" ) ) );
          }
          this.fileChooser.setDialogTitle( "Pick JarSigner Program" );
          final int result = this.fileChooser.showOpenDialog( ConfigMain.this );
          if ( result == JFileChooser.APPROVE_OPTION ) {
            final String binary = this.fileChooser.getSelectedFile().toString();
            boolean good = false;
            try {
              // An IOException leaves good as false, so it is reported the same as a program that
              // fails the check.
              good = Builder.checkJarsigner( binary );
            } catch ( final IOException ex ) {
            }
            if ( good ) {
              // After a valid pick the label is hidden and stops listening. The path goes into
              // settings under jarsigner-binary so later builds can use it.
              missingJarsignerLabel.setVisible( false );
              missingJarsignerLabel.removeMouseListener( this );
              Util.getSettings().put( "jarsigner-binary", binary );
            } else {
              JOptionPane.showMessageDialog( ConfigMain.this,
                                             "The selected command does not\nsupport the needed parameters!",
                                             "Bad JarSigner",
                                             JOptionPane.ERROR_MESSAGE );
            }
          }
        }
      } );
    } else {
      missingJarsignerLabel.setVisible( false );
    }

    // Placed in the north region so the form keeps its preferred height instead of stretching to
    // fill the panel.
    add( "North", form );          // BorderLayout.NORTH
  }

  /**
   * Returns an empty string when Util finds no version, otherwise an arrow followed by the
   * version. A version longer than the show limit is cut to the keep length plus an ellipsis, e.g.
   * 40 characters with the defaults gives the first 28 and an ellipsis, while 1.2.3 is shown
   * whole.
   */
  private static String updateVersionPreview( final Project project, final String filename, final String regex, final String assembly )
  {
    final String version = Util.getVersion( project, filename, regex, assembly );
    return ( version == null ) ? "" : " \u21d2 " + ( ( version.length() > versionMaxLenShow ) ? version.substring( 0, versionMaxLenTrim ) + "\u2026" : version );
  }
}
