package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.java.dalvinix.communicator.impl.gui.jalletec.DefaultEdit;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneDialog;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;
import net.java.dalvinix.communicator.util.swing.WrapLayout;

import jalletec.SocialHandler;

/**
 * Dialog to choose user ScreenName to register on social interface
 *
 */
public class ScreenNameChooser 
	extends WiphoneDialog
	implements DocumentListener
{
/*************************************************************
 *                      	VARS		                                      *
 *************************************************************/	
	/**************** STATIC ITEMS ***************************/	
	/* Debug */
	private static final boolean DEBUG=false;
	/* Logs */
	private static final Logger logger= Logger.getLogger(ScreenNameChooser.class.getName());
	
	private String currentSuggestion = "";
	/*
	 * Suggerimenti relativi allo ScreenName 
	 */
	private String[] suggestedScreenNames;
	/**
	 * Current suggestion for screen name
	 * @return String screename suggestion
	 */
	public String getCurrentSuggestion()
	{
		return currentSuggestion;
	}
	/**
	 * Sets current sage name choosen
	 * @param string screenname suggestion
	 */
	public void setCurrentSuggestion(String string)
	{
		currentSuggestion = string;
	}

	/**
	 * Colori
	 */
	private static final Color COLOR_FOREGROUND_INFO_LABEL=Color.BLACK;
	private static final Color COLOR_FOREGROUND_ERROR_LABEL=Color.RED;
	private static final Color COLOR_FOREGROUND_OK_LABEL=new Color(563511);
	private static final Color COLOR_FOREGROUND_SUGGESTION_BUTTON=new Color(3512914);
	private static final Color COLOR_FOREGROUND_AVAILABILITY_BUTTON=Color.BLUE;
	private static final Color COLOR_FOREGROUND_SUGGESTION_LABEL=new Color(10000536);
	private static final Color COLOR_BACKGROUND_SUGGESTION_PANEL=Color.white;
	
	/**************** EDIT PANEL ****************************/	
	/* Panel dove disegnare il campo di edit */ 
	private TransparentPanel centerPanel = new TransparentPanel(new BorderLayout(5,5));
	private TransparentPanel editPanel = new TransparentPanel(new GridBagLayout());
	/* Elementi di edit */
	private JLabel editLabel = new JLabel(res_.getI18NString(RESOURCE_STRING_EDIT_LABEL));
	private DefaultEdit editField = new DefaultEdit();
	/* Suggerimenti */
	private JPanel suggestionsPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
	private JLabel suggestionsLabel = new JLabel(res_.getI18NString(RESOURCE_STRING_SUGGESTIONS_LABEL));
	private TransparentPanel actionPanel = new TransparentPanel(new BorderLayout());
	private Timer actionPanelRefreshTimer = new Timer(ACTION_PANEL_UPDATE_DELAY,this);
	private Timer actionPanelUpdateTimer = new Timer(ACTION_PANEL_INSERT_DELAY,this);
	private boolean screenNameUpdated_=false;
	public boolean isScreenNameUpdated(){return screenNameUpdated_;};
	/**
	 * Bottone per controllo di disponibilità
	 */
	private AvailabilityButton actionPanelAvailabilityButton = new AvailabilityButton(res_.getI18NString(RESOURCE_STRING_AVAILABILITY_BUTTON));	
	/**
	 * Label di errore utente
	 */
	private JLabel actionPanelErrorLabel = new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.ICONA_ERRORE)), SwingConstants.LEFT);
	/**
	 * Label di ok disponibilità
	 */
	private JLabel actionPanelOkLabel = new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.ICONA_SPUNTA)), SwingConstants.LEFT);
	/**
	 * Label di informazioni
	 */
	private JLabel actionPanelInfoLabel = new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.ICONA_INFO)), SwingConstants.LEFT);
	/**
	 * Instanza globale dello ScreenNameChooser
	 */
	private static ScreenNameChooser instance_=null;
	/**
	 * Restituisce l'istanza globale, creandola se necessario
	 */
	public static ScreenNameChooser getInstance()
	{
		// There is one dialog at a time. It is recreated after close clears instance_.
		if (instance_==null)
		{
			instance_ = new ScreenNameChooser();
		}
		return instance_;
	}
	
	/**
	 * Constructor
	 */
	private ScreenNameChooser()
	{			
		super(res_.getI18NString(RESOURCE_STRING_TITLE_LABEL), true);
		
		// Clearing the preferred size lets pack size the dialog from the children created just
		// before it.
		setPreferredSize(null);
		
		//Creo i children
		createChildren();

		//Dimensiono
		pack();
		repaint();
	}
	
	/**
	 * Crea i controlli grafici
	 */
	private void createChildren()
	{
		//Genero i pannelli
		initTitleLabel();
		initCenterPanel();
	}

	/**
	 * Titolo finestra
	 */
	private JLabel titleLabel;
	
	/**
	 * Crea la Labels del titolo di questo pannello
	 */
	private void initTitleLabel()
	{
		titleLabel=new JLabel(String.format(HTML_FORMAT_PATTERN, res_.getI18NString(RESOURCE_STRING_TITLE_LABEL)));
		titleLabel.setFont(Constants.FONT.deriveFont(15F));
		mainPanel.add(titleLabel,BorderLayout.NORTH);
	}
	
	/**
	 * Crea il pannello principale
	 */
	private void initCenterPanel()
	{
		initCenterPanelChildren();		
		mainPanel.add(centerPanel, BorderLayout.CENTER);
	}
	/**
	 *  Costruisce i figli del pannello centrale
	 */
	private void initCenterPanelChildren()
	{		
		initEditPanel();
		initSuggestionsPanel();
		centerPanel.add(editPanel,BorderLayout.NORTH);
		centerPanel.add(suggestionsPanel,BorderLayout.CENTER);
		Dimension tmp = getSize();
	}
	
	/**
	 * Costruisce il pannello dei suggerimenti
	 */
	private void initSuggestionsPanel()
	{		
		suggestionsPanel.setSize(new Dimension(380, 1));
		suggestionsPanel.setBackground(COLOR_BACKGROUND_SUGGESTION_PANEL);
		
		/* Bordo 3d compound su due livelli */
		suggestionsPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(0xCCCCCC)),
				BorderFactory.createEmptyBorder(3,3,3,3)));
		
		initSuggestionsLabel();
		initSuggestionsButtons();			
	}

	/**
	 * Costruisce i Labels dei suggerimenti
	 */
	private void initSuggestionsLabel()
	{		
		suggestionsLabel.setForeground(COLOR_FOREGROUND_SUGGESTION_LABEL);
		suggestionsPanel.add(suggestionsLabel);
	}
	
	/**
	 * Costruisce i Buttons dei suggerimenti
	 */
	private void initSuggestionsButtons()
	{
		if(!SocialHandler.isBaseForScreenNameAvailable())
		{
			suggestionsPanel.setVisible(Boolean.FALSE);
		}else
		{
			boolean addSeparator=false;
					
			//Leggo la lista dei suggerimenti
			suggestedScreenNames=SocialHandler.getInstance().getSuggestedScreenNames();
			
			//Aggiungo i bottoni
			if(suggestedScreenNames.length>0)
			{
				for(String suggestion:suggestedScreenNames)
				{
					//Se serve nuovo separatore
					if(addSeparator)
					{
						JLabel suggestionsSeparatorLabel=new JLabel("-");
						suggestionsSeparatorLabel.setForeground(COLOR_FOREGROUND_SUGGESTION_LABEL);
						suggestionsPanel.add(suggestionsSeparatorLabel);
					}else
					{//Definisco che servirà un nuovo separatore
						addSeparator=true;
					}
					//Nuovo bottone
					SuggestionsButton suggestionsButton=new SuggestionsButton(suggestion);
					suggestionsPanel.add(suggestionsButton);			
				}
				//Rendo visibile la label
				suggestionsPanel.setVisible(Boolean.TRUE);
			}else
			{//Rendo invisibile la label dei suggerimenti in quanto vuota
				suggestionsPanel.setVisible(Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Aggiorna pannello dei suggeriemnti
	 */
	private void updateSuggestionsPanel()
	{
		// removeAll also drops the label, so the border and label are set up again in the same
		// order as initSuggestionsPanel, keeping the label first.
		if(SocialHandler.isBaseForScreenNameAvailable()) return;
		suggestionsPanel.removeAll();
		
		suggestionsPanel.setSize(new Dimension(380, 1));
		suggestionsPanel.setBackground(COLOR_BACKGROUND_SUGGESTION_PANEL);
		
		/* Bordo 3d compound su due livelli */
		suggestionsPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(0xCCCCCC)),
				BorderFactory.createEmptyBorder(3,3,3,3)));
		
		initSuggestionsLabel();
		updateSuggestionsButtons();	
		
		updateChildren();
	}
	/**
	 * Aggiorna suggestions buttons
	 */
	private void updateSuggestionsButtons()
	{
		//Se ho già un "base" non serve aggiornare la lista dei bottoni
		if(SocialHandler.isBaseForScreenNameAvailable()) return;
		
		boolean addSeparator=false;
		
		//Leggo il testo presente nella Edit
		String inputScreenName=getInputScreenName();
		
		//Leggo la lista dei suggerimenti
		suggestedScreenNames=SocialHandler.getInstance().getSuggestionsByInputString(inputScreenName);
		
		//Aggiungo i bottoni
		if(suggestedScreenNames.length>0)
		{			
			for(int i=0;i<suggestedScreenNames.length;i++)
			{
				String suggestion=suggestedScreenNames[i];
				
				//Se serve nuovo separatore
				if(addSeparator)
				{
					JLabel suggestionsSeparatorLabel=new JLabel("-");
					suggestionsSeparatorLabel.setForeground(COLOR_FOREGROUND_SUGGESTION_LABEL);
					suggestionsPanel.add(suggestionsSeparatorLabel);
				}else
				{//Definisco che servirà un nuovo separatore
					addSeparator=true;
				}
				//Nuovo bottone
				SuggestionsButton suggestionsButton=new SuggestionsButton(suggestion);
				suggestionsPanel.add(suggestionsButton);			
			}
			//Rendo visibile la label
			suggestionsPanel.setVisible(Boolean.TRUE);
		}else
		{//Rendo invisibile la label dei suggerimenti in quanto vuota
			suggestionsPanel.setVisible(Boolean.FALSE);
		}
	}
	/**
	 * Bottone di disponibilità username
	 */
	private class AvailabilityButton extends SuggestionsButton
	{
		/**
		 * Costruttore
		 * @param txt Testo del bottone
		 */
		public AvailabilityButton(String txt)
		{		
			super(txt);
			this.setForeground(COLOR_FOREGROUND_AVAILABILITY_BUTTON);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			
				//Leggo il testo presente nella Edit
				String inputScreenName=ScreenNameChooser.this.getInputScreenName();
				
				//Valido la stringa
				if(!ScreenNameChooser.this.editFieldValidator.validate(inputScreenName))
				{
					return;
				}
				
				//Controllo disponibilità
				String [] availableNames=SocialHandler.getInstance().checkAvailableScreenNames(inputScreenName);
							
				//Se ok
				if(availableNames!=null && availableNames.length>=1)
				{
					//Disponibile
					ScreenNameChooser.this.actionPanelOkLabel.
						setText(String.format(HTML_FORMAT_PATTERN, res_.getI18NString(RESOURCE_STRING_OKLABEL_AVAILABLE)));	
					ScreenNameChooser.this.updateActionPanel(ScreenNameChooser.this.actionPanelOkLabel);
					
					//Forzo l'aggiornamento dei suggerimenti se l'utente non è tra essi
					if(!ScreenNameChooser.this.isScreenNameAlreadyAvailable(inputScreenName))
						ScreenNameChooser.this.updateSuggestionsPanel();
				}else
				{
					//Non è disponibile
					ScreenNameChooser.this.actionPanelErrorLabel
						.setText(String.format(HTML_FORMAT_PATTERN, res_.getI18NString(RESOURCE_STRING_ERRORLABEL_ALREADYEXIST)));
					ScreenNameChooser.this.updateActionPanel(ScreenNameChooser.this.actionPanelErrorLabel);
				}
		}
	}
	/**
	 * Bottoni per i suggerimenti
	 */
	public class SuggestionsButton extends JButton
	implements ActionListener
	{
		/**
		 * Costruttore
		 * @param txt
		 */
		public SuggestionsButton(String txt)
		{			
			super(txt);

			layoutComponent();
			addListeners();		
		}

		/**
		 * Posiziona il controllo ed altri elementi 
		 */
		private void layoutComponent()
		{
			setForeground(COLOR_FOREGROUND_SUGGESTION_BUTTON);
			setBorder(null);
			setOpaque(false);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			//Imposto il cursore "a zampa" sul bottone
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
		
		/**
		 * Aggiunge i listeners sui controlli
		 */
		private void addListeners()
		{
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			ScreenNameChooser.this.setCurrentSuggestion(this.getText());
			// setText goes through the document filter's replace, so a suggestion with disallowed
			// characters or over 16 characters is not inserted. An accepted one triggers the usual
			// delayed panel update.
			ScreenNameChooser.this.editField.setText(this.getText());
		}
	}
	
	/**
	 * Costruisce il pannello di edit del nome della sottoscrizione
	 */
	private void initEditPanel()
	{
		// initEditField must run before initActionPanel, because updateActionPanel reads
		// editFieldValidator.
		initEditField();
		initActionPanel();

		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.anchor = GridBagConstraints.LINE_START;
		layoutConstraints.insets = new Insets(5, 5, 5, 5);
		
		layoutConstraints.weightx = 1.0;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = 0;
		editPanel.add(editLabel,layoutConstraints);
		
		layoutConstraints.weightx = 1.0;
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		layoutConstraints.gridx = 1;
		editPanel.add(editField,layoutConstraints);

		layoutConstraints.gridy=1;
		editPanel.add(actionPanel,layoutConstraints);		
	}

	/**
	 * DocumentFilter per Edit
	 */
	private ScreenNameChooser.Validator editFieldValidator;
	/**
	 * Costruisce l'Edit principale 
	 */
	private void initEditField()
	{
		//Utilizzo la classe Validator per il controllo dell'edit 
		editFieldValidator=new ScreenNameChooser.Validator(16,3,"[a-zA-Z0-9_]");
		// Filter events use the Validator as the event source, which is how actionPerformed tells
		// them apart from button and timer events.
		editFieldValidator.addActionListener(this);//Intercettiamo l'evento di validazione non riuscita
		((AbstractDocument)editField.getDocument()).setDocumentFilter(editFieldValidator);		
		//Aggiungo listener per copia e incollatura di testo
		editField.getDocument().addDocumentListener(this);
		//Lisener per evento tasto INVIO
		editField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                int key = ke.getKeyCode();
                
                //Se arrivo il tasto INVIO
                if (key == KeyEvent.VK_ENTER)
                {
                	//... e il tasto Ok è abilitato
                	if(okButton.isEnabled())
                	{
                		//Simulo il click su OK
                		okButton.doClick();
                	}
                }
            }
        });
	}
	
	/**
	 * Costruisce il bottone per controllo di disponibilità
	 */
	private void initActionPanelAvailabilityButton()
	{
		actionPanelAvailabilityButton.setHorizontalAlignment(SwingConstants.LEFT);
	}
	
	/**
	 * Costruisce la label di errore utente
	 */
	private void initActionPanelErrorLabel()
	{
		actionPanelErrorLabel.setForeground(COLOR_FOREGROUND_ERROR_LABEL);
	}
	
	/**
	 * Costruisce la label di Ok
	 */
	private void initActionPanelOkLabel()
	{
		actionPanelOkLabel.setForeground(COLOR_FOREGROUND_OK_LABEL);
	}

	/**
	 * Costruisce la label informativa
	 */
	private void initActionPanelInfoLabel()
	{
		actionPanelInfoLabel.setForeground(COLOR_FOREGROUND_INFO_LABEL);
	}

	/**
	 * Costruisce il pannello di gestione della Edit  
	 */
	private void initActionPanel()
	{
		isPendingActionPanelUpdate=Boolean.FALSE;
		
		initActionPanelAvailabilityButton();
		initActionPanelErrorLabel();
		initActionPanelOkLabel();
		initActionPanelInfoLabel();
		
		// The field is still empty here, so length 0 is below 3. The panel starts with the
		// minimum-length info and OK disabled.
		updateActionPanel();
	}

	/**
	 * Aggiorna il pannello di gestione della Edit
	 */
	private void updateActionPanel()
	{		
		//Evento di validazione o controllo non più pendente
		isPendingActionPanelUpdate=Boolean.FALSE;
		
		//Leggo il nome "screenName" deisderato
		String inputScreenName=getInputScreenName();
		
		//Eseguo la validazione
		int validationResult = ScreenNameChooser.this.editFieldValidator.getValidationResult(inputScreenName);
		if (validationResult!=ScreenNameChooser.CODE_OK)
		{
			onScreenNameValidationError(validationResult,inputScreenName);
			okButton.setEnabled(false);
			return;
		}
		else
		{
			// OK is enabled only when the current text passes all length and character checks.
			actionPanelAvailabilityButton.setEnabled(true);
			updateActionPanel(actionPanelAvailabilityButton);
			okButton.setEnabled(true);
		}
	}
	
	/**
	 * Aggiorna specifico controllo del pannello
	 * @param child
	 */
	private void updateActionPanel(Component child)
	{
		actionPanel.removeAll();
		// The panel holds only one child at a time, and it reports 240x16 whichever message it
		// shows.
		actionPanel.add(child,BorderLayout.NORTH);		
		actionPanel.setPreferredSize(new Dimension(240, 16));
        
		//Aggiorno i figli
		updateChildren();
	}	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == okButton)
		{
			onOkButtonClick();
		}else if(e.getSource() == cancelButton)
		{
			onCancelButtonClick();
		}else if(e.getSource() == editFieldValidator)
		{
			onDocumentFilterEvent(e);
		}else if(e.getSource() == actionPanelRefreshTimer)
		{
			actionPanelRefreshTimer.stop();
			if(isPendingActionPanelUpdate)
			{
				updateActionPanel();
			}
		}else if(e.getSource() == actionPanelUpdateTimer)
		{
			actionPanelUpdateTimer.stop();
			//Eseguo il controllo immediatamente
			updateActionPanel();
		}		
	}
	/**
	 * Modifiche sul documento del pannello di edit: la validazione parte
	 * senza aspettare un'azione dell'utente
	 */
	public void changedUpdate(DocumentEvent e)
	{
		if(e.getDocument()==editField.getDocument())
		{
            //Faccio partire Timer
            actionPanelUpdateTimer.restart();            	
		}
	}
	public void removeUpdate(DocumentEvent e)
	{
		
		if(e.getDocument()==editField.getDocument())
		{			
            //Faccio partire Timer
            actionPanelUpdateTimer.restart();
		}
	}
	public void insertUpdate(DocumentEvent e)
	{
		if(e.getDocument()==editField.getDocument())
		{			
            //Faccio partire Timer
            actionPanelUpdateTimer.restart();
		}
	}
	
	private void onOkButtonClick()
	{
		//Leggo il testo presente nella Edit
		String inputScreenName=getInputScreenName();
		
		//Valido il testo prima di chiudere la finestra
		int validationResult = ScreenNameChooser.this.editFieldValidator.getValidationResult(inputScreenName);
		if (validationResult!=ScreenNameChooser.CODE_OK)
		{
			onScreenNameValidationError(validationResult,inputScreenName);
			return;
		}		
		
		//Devo attendere eventuale controllo di esistenza
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// This is a blocking call on the event thread, with the wait cursor shown meanwhile. On
		// failure the dialog stays open with the already-exists error. On success it closes, and
		// isScreenNameUpdated then reports true.
		screenNameUpdated_=SocialHandler.getInstance().setScreenName(inputScreenName);
		if(!screenNameUpdated_)
		{
			actionPanelErrorLabel.setText(String.format(HTML_FORMAT_PATTERN, res_.getI18NString(RESOURCE_STRING_ERRORLABEL_ALREADYEXIST)));
			updateActionPanel(actionPanelErrorLabel);
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		//Chiudo la finestra se tutto a posto
		if(screenNameUpdated_)
		{
			close(false);
		}
	}
	
	/**
	 * Controlla l'esistenza dell'username nella lista di quelli disponibili
	 * @param inputScreenName
	 * @return se l'username è disponibile
	 */
	private boolean isScreenNameAlreadyAvailable(String inputScreenName)
	{
		// This is an exact, case-sensitive match against the last list shown.
		return (suggestedScreenNames!=null && Arrays.asList(suggestedScreenNames).contains(inputScreenName));
	}

	/**
	 * Intervallo di tempo per l'aggiornamento del pannello di azione
	 */
	private static int ACTION_PANEL_UPDATE_DELAY=2500;
	/**
	 * Intervallo di tempo per l'aggiornamento del pannello di azione
	 */
	private static int ACTION_PANEL_INSERT_DELAY=250;
	/**
	 * Indica in attesa di condizioni per aggiornamento del pannello informativo
	 */
	public boolean isPendingActionPanelUpdate=Boolean.FALSE;

	/** Costanti */
	/**
	 * Codici risposte utilizzati per il controllo dell'edit
	 */
	public static final int CODE_ERR_INVALIDCHAR=-4;
	public static final int CODE_ERR_MINLENGTH=-3;
	public static final int CODE_ERR_MAXLENGTH=-2;
	public static final int CODE_ERR_GENERIC=-1;
	public static final int CODE_OK=0;
	
	/**
	 * Costante label
	 */
	public static final String HTML_FORMAT_PATTERN="<html>%1$s</html>";
	/**
	 * Parle costanti relative alle label delle risorse
	 */
	public static final String RESOURCE_STRING_ERRORLABEL_INVALIDCHAR="jalletec.social.choosename.invalidcharacters";
	public static final String RESOURCE_STRING_ERRORLABEL_ALREADYEXIST="jalletec.social.choosename.alredyexists";
	public static final String RESOURCE_STRING_ERRORLABEL_MINLENGHT="jalletec.social.choosename.minlength";
	public static final String RESOURCE_STRING_ERRORLABEL_MAXLENGHT="jalletec.social.choosename.maxlength";
	public static final String RESOURCE_STRING_ERRORLABEL_GENERIC="jalletec.social.choosename.generic";
	public static final String RESOURCE_STRING_OKLABEL_AVAILABLE="jalletec.social.choosename.available";
	public static final String RESOURCE_STRING_SUGGESTIONS_LABEL="jalletec.social.choosename.suggestions";
	public static final String RESOURCE_STRING_EDIT_LABEL="jalletec.social.choosename.displayname";
	public static final String RESOURCE_STRING_EDIT_DEFAULTTEXT="jalletec.social.choosename.defaulttext";
	public static final String RESOURCE_STRING_TITLE_LABEL="jalletec.social.choosename.title";
	public static final String RESOURCE_STRING_AVAILABILITY_BUTTON="jalletec.social.choosename.checkavailability";
	
	/**
	 * Chiude la finestra
	 */
	@Override
	protected void close(boolean escaped)
	{
		setVisible(false);
	    dispose();
	    // Dropping the singleton means the next getInstance builds a new dialog, which reads the
	    // suggestions again.
	    instance_=null;
	}
	
	/**
	 * Filtro documento utilizzato per controllare input EditText 
	 * ScreenNameChooser Edit Validator DocumentFilter
	 */
	private class Validator extends DocumentFilter
	{
		/**********************************************************
		 * 		                VARS                                    *
		 **********************************************************/
		int mMin = 0;
		int mMax = Integer.MAX_VALUE;
		String mMatching = ".";
		String mActionCommand;
		private String mAllowed = "";
		
	    EventListenerList mListenersList = new EventListenerList();
		
		public static final String MAXLENGTH_ERROR = "MaxLengthError";
		public static final String MINLENGTH_ERROR = "MinLengthError";
		public static final String SUCCESS_VALIDATION = "SuccessfulValidation";
		public static final String INVALIDCHAR_ERROR = "InvalidCharactersError";
		
/**********************************************************
 * 		            PROPERTIES                                *
 **********************************************************/			
		public String getActionCommand() 
		{
			return mActionCommand;
		}
		
		public void setActionCommand(String cmd) 
		{
			mActionCommand = cmd;
		}
		
/**********************************************************
 * 		            METODI                                *
 **********************************************************/		
		/**
		 * Costruttore con l'indicazione del numero di caratteri massimo contenuti nel EditText
		 * @param maxChars Numero di caratteri massimo
		 */
    	public Validator(int maxChars)
        {
        	mMax = maxChars;
        }
        
        /**
         * Costruttore con l'indicazione del numero di caratteri minimo e massimo contenuti nel EditText
		 * @param maxChars Numero di caratteri massimo
		 * @param minChars Numero di caratteri minimo
         */
        public Validator(int maxChars, int minChars)
        {
        	this(maxChars);
        	mMin = minChars;
        }

        /**
         * Costruttore con l'indicazione del numero di caratteri minimo e massimo contenuti nel EditText e della regexp usata per il controllo
         * @param maxChars Numero di caratteri massimo
         * @param minChars numero di caratteri minimo
         * @param matchingString  Rxp string
         */
        public Validator(int maxChars, int minChars, String matchingString)
        {
        	this(maxChars,minChars);
        	mMatching = matchingString;
        }
        
        /**
         * Override della funzione di inserimento del testo
         * Validazione
         * @param filterBypass 
         * @param offset offset della stringa nel documento
         * @param text stringa da inserire 
         * @param attributes
         */
        @Override
        public void insertString(DocumentFilter.FilterBypass filterBypass, int offset, String text, AttributeSet attributes) 
        throws BadLocationException 
        {           
        	// If any character is outside the allowed set, the whole string is dropped. Pasting
        	// "ab-c" inserts nothing. Deletions never reach this filter because remove is not
        	// overridden.
        	if(!text.matches(getAllowedPattern()))
        	{
        		//Errore caratteri non consentito
        		sendAlarm();
        		// The command must be set before firing, because the no-argument
        		// fireActionPerformed reads it back through getActionCommand.
        		setActionCommand(Validator.INVALIDCHAR_ERROR);
        		fireActionPerformed();	
        	}else
        	{
        		//Controllo lunghezza edittext
	            if ((filterBypass.getDocument().getLength() + text.length()) <= mMax) 
	            {
	                super.insertString(filterBypass, offset, text, attributes);                
	                if ((filterBypass.getDocument().getLength() + text.length())< mMin)
	                {
	                	//Errore di minLength
	                	setActionCommand(Validator.MINLENGTH_ERROR);
	                	fireActionPerformed();
	                }
	            } 
	            else
	            {
	                sendAlarm();
	                setActionCommand(Validator.MAXLENGTH_ERROR);
	                fireActionPerformed();	// Errore massima lunghezza
	            }        		
        	}
        }
        
        /**
         * Override della funzione di sostituzione del testo
         * Validazione 
         * @param filterBypass 
         * @param offset offset della stringa nel documento 
         * @param length lunghezza del testo sostituito
         * @param text stringa da inserire
         * @param attributes
         */
        @Override
        public void replace(DocumentFilter.FilterBypass filterBypass, int offset, int length, String text, AttributeSet attributes) 
        throws BadLocationException 
        {
        	if(!text.matches(getAllowedPattern()))
        	{
        		//Errore caratteri non consentito
        		sendAlarm();
        		setActionCommand(Validator.INVALIDCHAR_ERROR);
        		fireActionPerformed();	
        	}else
        	{
        		//Controllo lunghezza edittext
	            if ((filterBypass.getDocument().getLength() + text.length() - length) <= mMax) 
	            {
	                super.replace(filterBypass, offset, length, text, attributes);
	                if ((filterBypass.getDocument().getLength() + text.length() - length) < mMin)
	                {
	                	//Errore di minLength
	                	setActionCommand(Validator.MINLENGTH_ERROR);
	                	fireActionPerformed();
	                }
	            } 
	            else
	            {
	                sendAlarm();
	                setActionCommand(Validator.MAXLENGTH_ERROR);
	                fireActionPerformed();	// Errore massima lunghezza
	            }	        		
        	}
        }
        
        /**
         * interfaccia per gli ActionListener
         * @param listener
         */
        public void addActionListener(ActionListener listener)
        {
            mListenersList.add(ActionListener.class, listener);
        }
        
        /**
         * interfaccia per gli ActionListener
         * @param listener
         */
        public void removeActionListener(ActionListener listener)
        {
        	mListenersList.remove(ActionListener.class, listener);
        }
        
        /**
         * Event dispatcher tra Validator e EditText per comunicare tipo di errore
         * @param event
         */
        protected void fireActionPerformed(ActionEvent event) 
        {
            Object[] listeners = mListenersList.getListenerList();
            ActionEvent e = null;
            // EventListenerList stores (class, listener) pairs, so the loop steps by 2 and
            // notifies listeners in reverse order of registration. One event is built lazily and
            // shared by all of them.
            for (int i = listeners.length-2; i>=0; i-=2) 
            {
                if (listeners[i]==ActionListener.class) 
                {
                    if (e == null) 
                    {
                        String actionCommand = event.getActionCommand();
                        if (actionCommand == null) 
                        {
                            actionCommand = getActionCommand();
                        }
                        e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,actionCommand,
                                            event.getWhen(),event.getModifiers());
                    }
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }
            }
        }
        
        /**
         * Proxy metheod
         */
        private void fireActionPerformed()
        {
        	fireActionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,this.getActionCommand()));
        }
        
        /**
         * Reproduce un allarme sonoro 
         */
        private void sendAlarm()
        {
        	Toolkit.getDefaultToolkit().beep();
        }

        /**
	       * Valida una stringa
	       * @param value string da validare
	       */
	      public boolean validateAllowed(String value)
	      {
	    	  return value.matches(getAllowedPattern());
	      }
	      
	      /**
	       * Valida una stringa
	       * @param value string da validare
	       */
	      public boolean validate(String value)
	      {
	    	  return value.matches(getMatchingPattern());
	      }
	      
    	  /**
         * Costruisce il patter da utilizzare per il controllo di validazione
         * @return pattern
         */
        private String getMatchingPattern ()
        {
      	  // For (min 3, max 16, "[a-zA-Z0-9_]") this gives ^[a-zA-Z0-9_]{3,16}$.
      	  String pattern = String.format("^%1$s{%2$d,%3$d}$",mMatching,mMin,mMax);
      	  return pattern;
        }
        /**
         * Costruisce il patter da utilizzare per il controllo dei caratteri ammessi
         * @return pattern
         */
        private String getAllowedPattern ()
        {
      	  // The extra arguments are not referenced by the format string. {0,} allows any length,
      	  // including empty.
      	  String pattern = String.format("^%1$s{0,}$",mMatching,0,Integer.MAX_VALUE);
      	  return pattern;
        }
	    /** 
	     * Funzione helper
	     * Esegue le operazioni di controllo restituendo il codice dell'errore riscontrato
	     * @param value
	     */
	    public int getValidationResult(String value)
	    {
	    	int errorCode=ScreenNameChooser.CODE_OK;
	    	
        	/** Validazione base */
        	if(mMatching==null||mMin<0||mMax<=0)
        	{
        		errorCode=ScreenNameChooser.CODE_ERR_GENERIC;
        	}else if(!validateAllowed(value))
        	{
        		errorCode=ScreenNameChooser.CODE_ERR_INVALIDCHAR;
        	}else if(value.length()<mMin)
        	{
        		errorCode=ScreenNameChooser.CODE_ERR_MINLENGTH;
        	}else if(value.length()>mMax)
        	{
        		errorCode=ScreenNameChooser.CODE_ERR_MAXLENGTH;
        	}
	    	
	    	return errorCode;
	    }
	}
		

	/**
	 * Gestione eventi
	 */
	private void onScreenNameValidationError(int validationResult,String inputScreenName)
	{
		String errorString=res_.getI18NString(ScreenNameChooser.RESOURCE_STRING_ERRORLABEL_GENERIC);
		
		switch(validationResult)
		{
			// Bad characters are shown as an error and arm the refresh timer. Length problems are
			// shown on the info label instead.
			case ScreenNameChooser.CODE_ERR_INVALIDCHAR	:
				errorString=getScreenNameValidationErrorString(CODE_ERR_INVALIDCHAR);
				startUpdateActionPanelTimer();
				break;
			case ScreenNameChooser.CODE_ERR_MINLENGTH	: 
				onScreenNameValidationInfo(validationResult,inputScreenName);
				return;
			case ScreenNameChooser.CODE_ERR_MAXLENGTH	:
				onScreenNameValidationInfo(validationResult,inputScreenName);
				return;
			// Any other code keeps the generic text unwrapped, without HTML_FORMAT_PATTERN.
			default		:
				break;
		}
		actionPanelErrorLabel.setText(errorString);
		updateActionPanel(actionPanelErrorLabel);			
	}
	
	/**
	 * Errore nella validazione del nome utente
	 * @param validationResult
	 * @param inputScreenName
	 */
	private void onScreenNameValidationInfo(int validationResult,String inputScreenName)
	{		
		String infoString="";
		
		//Controllo valore intero che rappresenta il tipo di errore
		switch(validationResult)
		{
			case ScreenNameChooser.CODE_ERR_INVALIDCHAR	:
				break;
			case ScreenNameChooser.CODE_ERR_MINLENGTH	:
				//Stringa con lunghezza min
				infoString=getScreenNameValidationErrorString(CODE_ERR_MINLENGTH);
				break;
			case ScreenNameChooser.CODE_ERR_MAXLENGTH	:
				// Only the maximum-length message is made transient. The minimum-length message
				// stays until the next edit triggers another update.
				startUpdateActionPanelTimer();
				//Stringa con lunghezza max
				infoString=getScreenNameValidationErrorString(CODE_ERR_MAXLENGTH);
				break;
			default		:					
				break;
		}
		
		actionPanelInfoLabel.setText(infoString);
		updateActionPanel(actionPanelInfoLabel);
	}
	
	/**
	 * Fa partire timer, o lo riavvia
	 */
	private void startUpdateActionPanelTimer()
	{
		//Solo una volta
		if(!isPendingActionPanelUpdate)
		{
			//Il pannello aggiornerà se ancora pendente dopo il timeout
			isPendingActionPanelUpdate=Boolean.TRUE;
    	
			//Faccio partire Timer
			actionPanelRefreshTimer.restart();
		}
	}

	private void onCancelButtonClick()
	{
		//Chiudo questa finestra
		close(false);
	} 
	private void onDocumentFilterEvent(ActionEvent event)
	{
		int codeInfo=ScreenNameChooser.CODE_ERR_GENERIC;
		String actionCommand=event.getActionCommand();					
		String inputScreenName=getInputScreenName();
		
		//Conversione tra i messaggi utilizzati per il controllo dal Validator e messaggi utilizzati per la gestione dalla finestra di ScreenNameChooser
		if(actionCommand.equals(Validator.MAXLENGTH_ERROR))
		{
			codeInfo=ScreenNameChooser.CODE_ERR_MAXLENGTH;
		}else if(actionCommand.equals(Validator.MINLENGTH_ERROR))
		{
			codeInfo=ScreenNameChooser.CODE_ERR_MINLENGTH;
		}else if(actionCommand.equals(Validator.INVALIDCHAR_ERROR))
		{
			codeInfo=ScreenNameChooser.CODE_ERR_INVALIDCHAR;
		}
		
		//Eseguo l'evento int
		onScreenNameValidationError(codeInfo,inputScreenName);			
	}	

	/**
	 * Restituisce la stringa caratteristica dell'errore
	 * @param errorCode 
	 */
	public static String getScreenNameValidationErrorString(int errorCode)
	{
		String returnString="";
		
		switch(errorCode)
		{
			case CODE_ERR_INVALIDCHAR	:
				returnString=String.format(HTML_FORMAT_PATTERN, String.format(res_.getI18NString(RESOURCE_STRING_ERRORLABEL_INVALIDCHAR, new String[]{"a-z,A-Z,0-9,_"})));
				break;
			case CODE_ERR_MINLENGTH	:
				// These literals must match the minimum and maximum given to the Validator in
				// initEditField. Otherwise the message shows limits the filter does not enforce.
				returnString=String.format(HTML_FORMAT_PATTERN, String.format(res_.getI18NString(RESOURCE_STRING_ERRORLABEL_MINLENGHT, new String[]{Integer.toString(3)})));
				break;
			case CODE_ERR_MAXLENGTH	:
				returnString=String.format(HTML_FORMAT_PATTERN, String.format(res_.getI18NString(RESOURCE_STRING_ERRORLABEL_MAXLENGHT,new String[]{Integer.toString(16)})));
				break;
			case CODE_ERR_GENERIC	:
				returnString=String.format(HTML_FORMAT_PATTERN, res_.getI18NString(RESOURCE_STRING_ERRORLABEL_GENERIC));
				break;
			// An unknown code returns an empty string.
			default		:
			{
				break;		
			}
		}
		
		return returnString;
	}
	
	public String getInputScreenName()
	{
		return editField.getText();
	}

}
