/*
 * Runs one race screen as a state machine held in m_State. update advances it each frame: state 1
 * loads fonts, the map display and an icon; state 2 steps the session's loading; states 3 to 5 run
 * a countdown; state 6 is riding; states 7 and 8 show results; state 10 takes a high-score name.
 * paint draws whatever the current state shows, and the key and pointer handlers turn input into
 * session controls or state changes through enterState. refreshLabels rebuilds the cached time and
 * score strings and counts down the shared timers, and drawHud draws those strings. attach must
 * run before update, and display exists only after the second loading frame of state 1, so release
 * and setDisplayMode depend on that step having run.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RouteScreen
{
	private GameController m_Controller;
	private RideSession m_Session;
	/**
	 * Frame time passed to the last update; refreshLabels subtracts it from the countdown, restart
	 * and overlay timers.
	 */
	private int m_FrameDelta;
	private int m_ScreenWidth;
	private int m_ScreenHeight;
	/**
	 * Pixel width of the widest seven-digit score, found in the first loading step; it is the
	 * minimum width of the score boxes, so they keep one size as the digits change.
	 */
	private int m_ScoreWidth;
	/**
	 * Stays -1 from construction until attach enters state 0.
	 */
	private int m_State;
	private int m_Players;
	/**
	 * Tells state 2 how to start: 4 loads the saved game, 3 starts a new race, and -1 starts a
	 * quick race and is then set to 3. It is also the state entered when loading is confirmed, so
	 * after a quick race or a new race that is state 3, and after a retry or a next race it is 5.
	 */
	private int m_PendingAction;
	private Font m_TextFont;
	private Font m_LargeFont;
	private Font m_ScoreFont;
	/**
	 * How many entries of m_Profile loadSegments filled; drawHud projects only these.
	 */
	private int m_ProfileLen;
	private ScreenPoint[] m_Profile = new ScreenPoint[10];
	/**
	 * Scratch output for m_Session.project in drawHud, reused for each point.
	 */
	private ScreenPoint m_ProfileMax = new ScreenPoint(0, 0);
	/**
	 * Last time value formatted into m_PanelName; setting it to -1 forces a rebuild on the next
	 * refreshLabels.
	 */
	private int m_LastPanel;
	private TextBuffer m_PanelName = new TextBuffer( 8);
	/**
	 * Last score cached in m_MaxStr (player 0) and m_LastCur in m_CurStr (player 1); -1 forces a
	 * rebuild.
	 */
	private int m_LastMax;
	private TextBuffer m_MaxStr = new TextBuffer( 16);
	private int m_LastCur;
	private TextBuffer m_CurStr = new TextBuffer( 16);
	/**
	 * Countdown value, started at the countdown time in seconds and lowered by 5 every 250 ms;
	 * once it is negative, the countdown is over and confirm may start the ride. m_SpeedupMs at -1
	 * means no countdown is running.
	 */
	private int m_SpeedupCycle = 0;
	private int m_SpeedupMs = -1;
	/**
	 * Milliseconds before the result prompt appears and confirm is accepted in states 7 and 8; it
	 * must be negative for either.
	 */
	private int m_RestartTimer = 0;
	private int m_LoadStep;
	/**
	 * 3 when state 2 follows state 1, so the progress bar goes on from the three resource steps (3
	 * + 17 = 20) and does not restart.
	 */
	private int m_ProgressOffset;
	MapDisplay display = null;
	/**
	 * Touch fields use -1 for "no touch"; update only applies tilt while m_TouchCur is
	 * non-negative.
	 */
	private ScreenPoint m_TouchOrigin = new ScreenPoint(-1, -1);
	private ScreenPoint m_TouchCur = new ScreenPoint(-1, -1);
	private ScreenPoint m_TiltOffset = new ScreenPoint();
	private boolean m_TouchMoved = false;
	private int m_SelectedMode= -1;
	private TextBuffer[] m_TextBuffers = new TextBuffer[4];
	private SummaryPanel m_SummaryPanel;
	private Rect m_FullPanel = new Rect();
	private Image m_TrackIcon;
	/**
	 * Point count of each of the six layouts; loadSegments adds up the counts before a layout to
	 * find its start in RIDE_MODEL_DATA. No count is above 10, the size of m_Profile.
	 */
	public static final int[] RIDE_MAPS = new int[] { 8, 6, 6, 8, 10, 6 };
	/**
	 * Model points stored as x, y, z triples, one layout after another in RIDE_MAPS order.
	 */
	public static final int[] RIDE_MODEL_DATA = new int[] { 0, 0, 22000, 0, 0, -22000, 0, 22000, 0, 0, -22000, 0, 0, 22000, 22000, 0, 22000,
			-22000, 0, -22000, -22000, 0, -22000, 22000, 0, 12000, 22000, 0, -12000, 22000, 0, 8000, -22000, 0, -8000,
			-22000, 0, -22000, -12000, 0, 22000, -12000, 0, 0, 22000, 0, 0, -22000, 0, 22000, 0, 0, -22000, 0, 22000, 0,
			0, -22000, 0, 0, 0, 8000, -22000, 0, -8000, -22000, 0, 8000, 22000, 0, -8000, 22000, 0, -22000, 8000, 0,
			-22000, -8000, 0, 22000, 8000, 0, 22000, -8000, 0, 0, 0, 0, 8000, -30000, 0, -8000, -30000, 0, 0, -15000, 0,
			21928, 21980, 0, 29980, 8071, 0, 12990, 7500, 0, -21928, 21980, 0, -29980, 8071, 0, -12990, 7500, 0, 0,
			22000, 0, 11000, 0, 0, -11000, 0, 0, 22000, -22000, 0, -22000, -22000, 0, 0, -22000 };
	/**
	 * Marker colours, indexed in drawHud by setting 1 for player 0 or setting 2 for player 1.
	 */
	public static final int[] RIDE_MODEL_COLORS = new int[] { -2443776, -2443776, -11842741, -11842741, -11842741, -11842741, -2443776, -2443776, -2443776, -2443776, -11842741, -2443776, -11842741, -11842741, -11842741, -2443776, -2443776, -2443776 };
	private Rect m_OverlayRect = new Rect();
	private TextBuffer m_OverlayText;
	/**
	 * Milliseconds left to show m_OverlayText; -1 when idle.
	 */
	private int m_OverlayTimer = -1;
	public TextInput m_NameInput;

	/**
	 * Leaves the screen in state -1; nothing runs until attach.
	 */
	public RouteScreen(GameController controller)
	{
		this.m_Controller = controller;
		this.m_State = -1;
	}
	
	/**
	 * enterState(0) only sets the state, and the first update moves on to loading. The profile
	 * points are allocated before loadSegments(4) fills them: layout 4 starts after 8+6+6+8 = 28
	 * points, at index 84, and takes 10 points.
	 */
	public final void attach(RideSession session, int screenWidth, int screenHeight)
	{
		this.m_Session = session;
		setSize(screenWidth, screenHeight);

		enterState(0);

		for (int i = 0; i < m_Profile.length; ++i)
			m_Profile[i] = new ScreenPoint(0, 0);

		for (int i = 0; i < m_TextBuffers.length; ++i)
			m_TextBuffers[i] = new TextBuffer( 256);

		loadSegments( 4);
	}
	
	public final void setSize(int screenWidth, int screenHeight)
	{
		this.m_ScreenWidth = screenWidth;
		this.m_ScreenHeight = screenHeight;
	}
	
	/**
	 * Needs display, which is created only in the second loading frame of state 1.
	 */
	public final void release()
	{
		display.stop();
		display.dispose();

		this.m_SummaryPanel = null;		
		this.m_NameInput = null;
		
		DataUtils.cleanup();
	}

	public final int getState()
	{
		return m_State;
	}

	/**
	 * Centres a 100-pixel input box, one text line high, on the controller's screen; m_TextFont
	 * must already be loaded.
	 */
	public final void layoutOverlay()
	{		
		if (null != m_NameInput)
		{
			m_NameInput.palette.x = (m_Controller.getScreenWidth() - 100) >> 1;
			m_NameInput.palette.y = (m_Controller.getScreenHeight() - m_TextFont.getHeight()) >> 1;
			m_NameInput.palette.width = 100;
			m_NameInput.palette.height =  m_TextFont.getHeight();
		}
	}

	/**
	 * The loop lets a state pass control straight on to another: the countdown states hand over to
	 * 6 for race type 2, and state 10 re-checks after moving to the next player. prevState is read
	 * only by state 2.
	 */
	public final void enterState(int state)
	{
		int prevState;
		while (true)
		{
			prevState = m_State;
			m_State = state;

			switch (m_State)
			{
			case 0:
				return;

			case 1:
				// A total of 20 covers the three resource steps of state 1 plus the 17 session
				// steps of state 2.
				m_Controller.setProgressTotal(20);
				m_Controller.showMenu();

				m_ProgressOffset		= 0;
				m_LoadStep		= 0;
				// Deselect current item
				m_Controller.selectItem(-1);
				return;

			case 2:
				// Coming from state 1 keeps the bar and menu already shown; any other entry
				// restarts the bar at 0 and shows the menu.
				m_ProgressOffset		= prevState == 1 ? 3 : 0;
				m_Controller.setProgressTotal(17 + this.m_ProgressOffset);
				if (this.m_ProgressOffset == 0)
					m_Controller.showMenu();

				this.m_LoadStep = 0;

				if (m_PendingAction == 4)
				{
					m_Controller.loadGame();

					this.m_Session.loadState();
					this.m_Players = this.m_Session.getPlayers();

					// Setting the caches to -1 makes refreshLabels rebuild the time and score text
					// from the restored session.
					this.m_LastPanel = -1;
					this.m_LastMax = -1;
					this.m_LastCur = -1;
					this.refreshLabels();
				}
				else
				{
					if (m_PendingAction == 3)
					{
						startSegment(false);
					}
					else
						if (m_PendingAction == -1)
						{
							// Passing true skips the session start inside startSegment, so the
							// quick race starts here with mode 2 and track 14 instead; after that,
							// the pending action is set to 3 so that confirm after loading enters
							// countdown state 3.
							startSegment(true);

							m_Session.start(2, m_Players, 14, 0);

							m_PendingAction = 3;
						}
				}

				m_Controller.selectItem(-1);

				return;

			case 3:
			case 4:
			case 5:
				// Selects the menu item matching the track, capped at 13.
				int item = 1 + m_Session.getTrack() - 1;
				if (item >= 14)
					item = 13;
				m_Controller.selectItem(item);

				// Player 0 takes the layout from setting 3 and other players from setting 4; the
				// value indexes RIDE_MAPS, so it must be in 0..5.
				if (m_Session.getCurrentPlayer() == 0)
					loadSegments(m_Controller.getSetting(3));
				else
					loadSegments(
							m_Controller.getSetting(
									4));
				this.m_Session.prepareRace();
				// With a countdown time of 12000, the cycle starts at 12; refreshLabels ticks at 7
				// and 2 and stops once it reaches -3.
				m_SpeedupCycle = this.m_Session.getCountdownTime() / 1000;
				m_SpeedupMs = 250;
				Hud.setSoftkeys(42, -1);
				
				// Race type 2 has no countdown screen and goes straight to riding.
				if (m_Session.getRaceType() == 2)
				{
					state = 6;
					continue;
				}
				return;

			case 6:
				Hud.setSoftkeys(42, -1);
				return;

			case 7:
			case 8:
				m_RestartTimer = 2000;
				Hud.setSoftkeys(42, -1);
				
				return;

			case 9:
				return;

			case 10:
				// A rank of -1 means the score does not make the table. A player other than 0 is
				// moved on and checked again; for player 0, control goes back to the controller
				// with the mode recorded.
				if (GameController.findScoreRank(
						computeMode(), 
						m_Session.getScore(m_Session.getCurrentPlayer())) == -1)
				{
					if (m_Session.getCurrentPlayer() != 0)
					{
						m_Session.nextPlayer();
						state = 10;
						continue;
					}
					Hud.lastMode = computeMode();
					m_Controller.queueAction(2 , 9);
					return;
				}
				// The box comes from the DataUtils pool and goes back to it right after the input
				// is built.
				Rect r = DataUtils.createRect(
						(m_ScreenWidth - 100 ) >> 1,
						(m_ScreenHeight - m_TextFont.getHeight() ) >> 1,
						100, m_TextFont.getHeight());
				m_NameInput = new TextInput(
						m_TextFont,
						new TextBuffer(""),
						r);
				DataUtils.releaseRect(r);
				m_NameInput.cursorView = Hud.getCursorGlyph();
				// selStart and selEnd are the cursor-glyph frames that paint uses for the up and
				// down arrows.
				m_NameInput.selStart = 3;
				m_NameInput.selEnd = 4;
				m_NameInput.drawQueue =  Hud.getTouchZones();

				Hud.setSoftkeys(42, 76);
				return;

			default:
				break;
			}
			return;
		}
	}

	/**
	 * Past loading, this restarts state 2 at once; earlier, the new pending action is picked up
	 * when loading reaches state 2.
	 */
	public final void resetSession()
	{
		m_Players = m_Controller.getSetting(10);
		m_PendingAction = 3;

		if (m_State > 2)
			enterState(2);
	}

	/**
	 * The track comes from setting 0, plus 6 when setting 9 is 1; for example, setting 0 = 2 with
	 * setting 9 = 1 gives track 8.
	 */
	private void startSegment(boolean keepRace)
	{
		int track = m_Controller.getSetting(0);
		if (m_Controller.getSetting(9) == 1)
			track += 6;

		m_Session.setDifficulty(m_Controller.getSetting(11));

		if (!keepRace)
			m_Session.start(0, m_Players, track, m_Controller.getSetting(9));

		m_LastPanel = -1;
		m_LastMax = -1;
		m_LastCur = -1;
		refreshLabels();
	}

	public final void startQuickRace()
	{
		m_Players = 1;
		m_PendingAction = -1;

		if (m_State > 2)
			enterState(2);
	}

	/**
	 * Unlike resetSession, it uses >= 2, so a screen already in state 2 reloads as well.
	 */
	public final void loadSavedGame()
	{
		m_PendingAction = 4;

		if (m_State >= 2)
			enterState(2);
	}

	/**
	 * Pending action 5 makes confirm after loading enter countdown state 5.
	 */
	public final void retryRace()
	{
		m_Session.restartRace();
		m_PendingAction = 5;
		m_Controller.saveGame(true);
		enterState(2);
	}

	/**
	 * A positive finish result saves with true and zero with false, and both go to state 7; a
	 * negative result saves with false and goes to state 8.
	 */
	public final void finishRace()
	{
		if (m_Session.getFinishResult() >= 0)
		{
			if (m_Session.getFinishResult() > 0)
				m_Controller.saveGame(true);
			else
				m_Controller.saveGame(false);

			enterState(7);
			return;
		}

		m_Controller.saveGame(false);
		enterState(8);
	}

	public final void setDisplayMode(int mode)
	{
		display.setMode(mode);
	}

	public final void update(int frameDelta) throws IOException
	{
		this.m_FrameDelta = frameDelta;

		switch (m_State)
		{
		case 0:
			enterState(1);
			return;

		// One resource step per frame, so the progress bar is repainted between steps.
		case 1:
			if (m_LoadStep < 3)
			{
				switch (m_LoadStep)
				{
				case 0:
				{
					m_TextFont = m_Controller.getFont(0);
					m_LargeFont = m_Controller.getFont(1);
					m_ScoreFont = m_Controller.getFont(2);

					// Widest seven-digit score over all digits
					int widest = -1;
					// Measures "0000000" through "9999999" and keeps the widest. m_MaxStr serves
					// only as scratch here; updateScoreText writes the real score into it later.
					for (int digit = 0; digit <= 9; digit++)
					{
						m_MaxStr.clear();
						for (int n = 0; n < 7; n++)
							m_MaxStr = m_MaxStr.append(digit);

						widest = Math.max(m_ScoreFont.measure(m_MaxStr), widest);
					}
					m_ScoreWidth = widest;
					break;
				}

				case 1:
					// The session gets the display here, so nothing that uses display can run
					// before this frame.
					display = new MapDisplay(m_Controller);
					display.init();
					m_Session.setDisplay(display);
					break;

				case 2:
					if (m_TrackIcon == null)
						m_TrackIcon = DataUtils.loadImage(2590, false);
					break;

				default:
					break;
				}

				m_LoadStep++;
				return;
			}

			enterState(2);
			return;

		case 2:
			// The 17 session steps run one per frame; after that the screen waits in state 2 for
			// the confirm key in keyReleased.
			if (m_LoadStep < 17)
			{
				m_Session.loadStep(m_LoadStep);
				m_LoadStep++;
				return;
			}
			break;

		case 3:
		case 4:
		case 5:
			refreshLabels();
			return;

		case 6:
		{
			if (m_State == 6 && m_TouchCur.x >= 0 && m_TouchCur.y >= 0)
			{
				m_TouchOrigin.x = m_Controller.getScreenWidth() >> 1;
				m_TouchOrigin.y = m_Controller.getScreenHeight() - Hud.getBarHeight() >> 1;
				Hud.getBarHeight();

				int touchX = m_TouchCur.x;
				int touchY = m_TouchCur.y;

				// 3x3 grid cell under the touch point
				m_SelectedMode = touchX * 3 / m_Controller.getScreenWidth()
						+ touchY * 3 / (m_Controller.getScreenHeight() - Hud.getBarHeight()) * 3;

				switch (m_SelectedMode)
				{
				case 0:
					m_TiltOffset.set(-100, -50, 0);
					break;
				case 1:
					m_TiltOffset.set(0, -50, 0);
					break;
				case 2:
					m_TiltOffset.set(100, -50, 0);
					break;
				case 3:
					m_TiltOffset.set(-100, 0, 0);
					break;
				case 4:
					m_TiltOffset.set(0, 0, 0);
					// The centre cell means no tilt and clears the selection.
					m_SelectedMode = -1;
					break;
				case 5:
					m_TiltOffset.set(100, 0, 0);
					break;
				case 6:
					m_TiltOffset.set(-100, 50, 0);
					break;
				case 7:
					m_TiltOffset.set(0, 50, 0);
					break;
				case 8:
					m_TiltOffset.set(100, 50, 0);
					break;
				default:
					m_TiltOffset.set(0, 0, 0);
					break;
				}

				m_Session.setTilt(m_TiltOffset);
			}

			m_Session.update(m_FrameDelta);

			// A display event is handled only after its animation ends, and it is cleared before
			// the session sees it, so it is handled once.
			if (display.animTimer <= 0 && display.pendingEvent != -1)
			{
				int event = display.pendingEvent;
				display.pendingEvent = -1;
				m_Session.onDisplayEvent(event);
				if (event == 2)
					setDisplayMode(3);
			}

			refreshLabels();
			return;
		}

		case 7:
		case 8:
			refreshLabels();
			return;

		case 9:
			return;

		case 10:
		{
			TextInput input = m_NameInput;
			// Once the last key is more than 1000 ms old and a key is pending, the cursor moves
			// one place, clamped to capacity - 1. Any other key in keyReleased restarts inputTimer
			// and so delays this.
			if (DataUtils.timeSince(input.inputTimer) > 1000 & input.pendingKey != -1)
			{
				if (input.cursor < input.text.capacity() && input.cursor < input.text.length())
				{
					input.cursor++;
					if (input.cursor < 0)
						input.cursor = 0;
					if (input.cursor > input.text.capacity() - 1)
						input.cursor = input.text.capacity() - 1;

					DataUtils.restartTimer(input.blinkTimer);
				}
				input.pendingKey = -1;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Called every frame in the countdown, riding and result states; the strings are rebuilt only
	 * when their value changes.
	 */
	private void refreshLabels()
	{
		int time = DataUtils.convertTime(m_Session.getElapsed());
		if (time != this.m_LastPanel)
		{
			this.m_LastPanel = time;
			m_PanelName.clear();

			// Pad to two digits
			for (int i = 10; this.m_LastPanel / i == 0 && i > 1; i = 1)
				m_PanelName.append("0");

			m_PanelName.append(this.m_LastPanel);
		}

		// Each time 250 ms runs out, the cycle drops by 5; the session gets a tick and the 250 ms
		// restarts only while the cycle stays non-negative.
		if (m_SpeedupMs >= 0)
		{
			m_SpeedupMs -= m_FrameDelta;
			if (m_SpeedupMs <= 0)
			{
				m_SpeedupCycle -= 5;
				if (m_SpeedupCycle >= 0)
				{
					m_SpeedupMs = 250;
					m_Session.countdownTick();
				}
			}
		}

		if (m_RestartTimer >= 0)
			m_RestartTimer -= m_FrameDelta;

		m_LastMax = updateScoreText(m_Session.getScore(0), m_LastMax, m_MaxStr);

		// The second score is kept only in multiplayer, matching what drawHud shows.
		if (m_Players > 1)
			m_LastCur = updateScoreText(m_Session.getScore(1), m_LastCur, m_CurStr);

		if (m_OverlayTimer >= 0)
			m_OverlayTimer -= m_FrameDelta;
	}

	/**
	 * Negative scores count as 0. The loop adds a zero for each place the value lacks below seven
	 * digits: 1234 becomes "0001234" and 0 becomes "0000000", while values of eight or more digits
	 * get no padding. Returns the value now cached so the caller can store it.
	 */
	private static int updateScoreText(int score, int last, TextBuffer text)
	{
		if (score < 0)
			score = 0;

		if (score != last)
		{
			last = score;
			text.clear();

			// Pad to seven digits
			for (int div = 1000000; last / div == 0 && div > 1; div /= 10)
				text.append("0");

			text.append(last);
		}
		return last;
	}

	/**
	 * Checked in order, so race type 1 wins over game type 2, and that wins over a track above 6.
	 * The result picks the high-score table and Hud.lastMode.
	 */
	private int computeMode()
	{
		int mode = 0;
		if (m_Session.getRaceType() == 1)
			mode = 3;
		else if (m_Session.getGameType() == 2)
			mode = 2;
		else if (m_Session.getTrack() > 6)
			mode = 1;
		return mode;
	}

	private void resetTouch()
	{
		m_TouchMoved = false;
		m_TouchOrigin.set(-1, -1, 0);
		m_TiltOffset.set(0, 0, 0);
		m_TouchCur.set(-1, -1, 0);
		m_SelectedMode = -1;
	}

	/**
	 * In the bottom bar, the outer quarters act as softkeys; for example, at width 240 the zone is
	 * 60, so x > 180 sends 64 and x < 60 sends 32. The middle of the bar falls through as an
	 * ordinary touch.
	 */
	public final void pointerPressed(int x, int y) throws IOException
	{
		if (y > m_Controller.getScreenHeight() - Hud.getBarHeight())
		{
			// Softkey areas in the bottom bar corners
			int zone = m_Controller.getScreenWidth() >> 2;
			if (x > m_Controller.getScreenWidth() - zone)
			{
				keyPressed(64);
				keyReleased(64);
				return;
			}
			if (x < zone)
			{
				keyPressed(32);
				keyReleased(32);
				return;
			}
		}

		m_TouchMoved = true;
		m_TouchCur.set(x, y, 0);

		if (m_State == 10)
		{
			Hud.pointerPressed(x, y);
			return;
		}

		// Away from riding, or while the summary is shown in phase 5, a touch acts as the confirm
		// key 16.
		if (m_State != 6 || m_Session.getPhase() == 5)
		{
			keyPressed(16);
			keyReleased(16);
		}
	}

	/**
	 * Sends the now-zero tilt so the rider does not keep the last touch direction.
	 */
	public final void pointerReleased()
	{
		resetTouch();
		if (m_State == 6)
			m_Session.setTilt(m_TiltOffset);
	}

	/**
	 * Drags count only after a press has set m_TouchMoved.
	 */
	public final void pointerDragged(int x, int y)
	{
		if (m_TouchMoved)
			m_TouchCur.set(x, y, 0);
	}

	/**
	 * Softkeys 32 and 64 are first mapped by Hud. Only state 6 reacts to presses; every path
	 * returns true.
	 */
	public final boolean keyPressed(int key)
	{
		if (key == 32 || key == 64)
			key = Hud.mapKey(key);

		switch (m_State)
		{
		case 6:
			// In summary phase 5, the confirm keys 16 and 4096 close the summary and keys 1 and 2
			// scroll it; steering is ignored.
			if (m_Session.getPhase() == 5)
			{
				if (key != 16 && key != 4096)
				{
					if (key == 1)
					{
						m_SummaryPanel.scrollUp();
						break;
					}
					if (key == 2)
						m_SummaryPanel.scrollDown();
					break;
				}
				m_Session.closeSummary();
				break;
			}

			switch (key)
			{
			case 1:
				m_Session.setKey(RideSession.CONTROL_UP, true);
				break;
			case 2:
				m_Session.setKey(RideSession.CONTROL_DOWN, true);
				break;
			case 4:
				m_Session.setKey(RideSession.CONTROL_LEFT, true);
				break;
			case 8:
				m_Session.setKey(RideSession.CONTROL_RIGHT, true);
				break;
			case 256:
				m_Session.setKey(RideSession.CONTROL_UP_LEFT, true);
				break;
			case 512:
				m_Session.setKey(RideSession.CONTROL_UP_ALT, true);
				break;
			case 1024:
				m_Session.setKey(RideSession.CONTROL_UP_RIGHT, true);
				break;
			case 2048:
				m_Session.setKey(RideSession.CONTROL_LEFT_ALT, true);
				break;
			case 8192:
				m_Session.setKey(RideSession.CONTROL_RIGHT_ALT, true);
				break;
			case 16384:
				m_Session.setKey(RideSession.CONTROL_DOWN_LEFT, true);
				break;
			case 32768:
				m_Session.setKey(RideSession.CONTROL_DOWN_ALT, true);
				break;
			case 65536:
				m_Session.setKey(RideSession.CONTROL_DOWN_RIGHT, true);
				break;
			case 131072:
				// Cycles the track 0 to 6 and back to 0, only when both flags are on.
				if (GameController.cheatsEnabled && m_Controller.isHintsEnabled())
				{
					int track = m_Session.getTrack();
					if (track == 6)
						track = 0;
					else
						track++;
					m_Session.setTrack(track);
				}
				break;
			case 262144:
				if (GameController.cheatsEnabled && m_Controller.isHintsEnabled())
				{
					m_Session.completeLap();
					m_Session.setFinished(true);
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Ignored before the countdown states. Key 0 with false is sent to the session, the view is
	 * refreshed and touch is reset, so no control stays pressed after resuming.
	 */
	public final void pause()
	{
		if (m_State < 3)
			return;

		Hud.hide();
		m_Controller.queueAction(3, -1);
		m_Session.setKey(0, false);
		m_Session.getView().refresh();
		resetTouch();
	}

	public final boolean keyReleased(int key)
	{
		if (key == 32 || key == 64)
			key = Hud.mapKey(key);

		// Key 524288 pauses in every state.
		if (key == 524288)
		{
			pause();
			return true;
		}

		switch (m_State)
		{
		case 1:
		case 2:
			// Confirm counts only once m_LoadStep has reached 17, which happens only at the end of
			// state 2; until then, keys 1/512 and 2/32768 scroll the menu dialog.
			if (key != 16 && key != 4096 || m_LoadStep < 17)
			{
				if (key != 1 && key != 512)
				{
					if (key != 2 && key != 32768)
						break;

					m_Controller.menuDialog.scrollDown();
					break;
				}
				m_Controller.menuDialog.scrollUp();
				break;
			}
			enterState(m_PendingAction);
			break;

		case 3:
		case 4:
		case 5:
			// Confirm starts the ride only after the countdown has gone negative.
			if (m_SpeedupCycle < 0 && (key == 16 || key == 4096))
				enterState(6);
			break;

		case 6:
			switch (key)
			{
			case 1:
				m_Session.setKey(RideSession.CONTROL_UP, false);
				break;
			case 2:
				m_Session.setKey(RideSession.CONTROL_DOWN, false);
				break;
			case 4:
				m_Session.setKey(RideSession.CONTROL_LEFT, false);
				break;
			case 8:
				m_Session.setKey(RideSession.CONTROL_RIGHT, false);
				break;
			case 123:
				m_Session.pause();
				Hud.setSoftkeys(42, -1);
				break;
			case 256:
				m_Session.setKey(RideSession.CONTROL_UP_LEFT, false);
				break;
			case 512:
				m_Session.setKey(RideSession.CONTROL_UP_ALT, false);
				break;
			case 1024:
				m_Session.setKey(RideSession.CONTROL_UP_RIGHT, false);
				break;
			case 2048:
				m_Session.setKey(RideSession.CONTROL_LEFT_ALT, false);
				break;
			case 8192:
				m_Session.setKey(RideSession.CONTROL_RIGHT_ALT, false);
				break;
			case 16384:
				m_Session.setKey(RideSession.CONTROL_DOWN_LEFT, false);
				break;
			case 32768:
				m_Session.setKey(RideSession.CONTROL_DOWN_ALT, false);
				break;
			case 65536:
				m_Session.setKey(RideSession.CONTROL_DOWN_RIGHT, false);
				break;
			default:
				break;
			}
			break;

		case 7:
			// A won race goes to the next race and reloads through state 2 with pending action 5.
			// The state-8 checks then run as well, against whatever the session reports after
			// nextRace.
			if (m_RestartTimer < 0 && (key == 16 || key == 4096) && m_Session.getFinishResult() > 0)
			{
				m_Session.nextRace();
				m_PendingAction = 5;
				enterState(2);
			}
			// falls through
		case 8:
			if (m_RestartTimer < 0 && (key == 16 || key == 4096))
			{
				// Result 0 in a single-player race on track 6 or below, outside game type 2, hands
				// control to the controller; any other result of 0 or less goes to name entry.
				if (m_Session.getFinishResult() == 0 && m_Session.getTrack() <= 6 && m_Players == 1 && m_Session.getGameType() != 2)
					m_Controller.queueAction(4, 6);
				else if (m_Session.getFinishResult() <= 0)
					enterState(10);
			}
			break;

		case 10:
			if (key == 16)
			{
				TextInput input = m_NameInput;
				// An empty name is not accepted, and the screen stays in state 10.
				if ((input.text == null ? 0 : input.text.length()) > 0)
				{
					m_Controller.addHighScore(computeMode(), m_Session.getScore(m_Session.getCurrentPlayer()), m_NameInput.text);

					// In multiplayer, players other than 0 are moved on and enter their own names
					// next.
					if (m_Players > 1 && m_Session.getCurrentPlayer() != 0)
					{
						m_Session.nextPlayer();
						enterState(10);
						break;
					}

					Hud.lastMode = computeMode();
					m_Controller.queueAction(2, 9);
				}
				break;
			}
			// Any other key restarts the input timer, which holds off the cursor auto-advance in
			// update.
			DataUtils.restartTimer(m_NameInput.inputTimer);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * For player 1 of a multiplayer game, text 173 names the winner: "2" when player 1 scored
	 * more, otherwise "1", so a tie shows "1".
	 */
	private void drawFinalResult(Canvas g)
	{
		Rect box = DataUtils.obtainRect();
		TextBuffer title;
		TextBuffer detail;

		if (m_Players > 1 && m_Session.getCurrentPlayer() == 1)
		{
			title = GameController.getText(96);
			detail = GameController.getText(173).format(m_Session.getScore(1) > m_Session.getScore(0) ? "2" : "1");
		}
		else
		{
			title = GameController.getText(95);
			detail = GameController.getText(96);
		}

		TextBuffer prompt = GameController.getText(2);

		// Width is the widest of the three lines + 4; height is three lines, two 5-pixel gaps and
		// a 4-pixel border.
		box.set(0, 0,
				Math.max(Math.max(m_TextFont.measure(title), m_TextFont.measure(detail)), m_TextFont.measure(prompt)) + 4,
				m_TextFont.getHeight() * 3 + 10 + 4);
		box.x = m_ScreenWidth - box.width >> 1;
		box.y = m_ScreenHeight - box.height >> 1;
		// The frame is drawn 2 pixels inside the box, and the box is then restored so the text
		// positions use the outer edge.
		box.grow(box, -2, -2);
		g.drawFrame(box, -1, 0, 2);
		box.grow(box, 2, 2);

		int y = 2 + box.y;
		int centerX = m_ScreenWidth >> 1;
		m_TextFont.drawCenteredTop(g, title, centerX, y);
		y += m_TextFont.getHeight() + 5;
		m_TextFont.drawCenteredTop(g, detail, centerX, y);
		y += m_TextFont.getHeight() + 5;
		if (m_RestartTimer < 0)
			m_TextFont.drawCenteredTop(g, prompt, centerX, y);

		DataUtils.releaseRect(box);
	}

	public final void paint(Canvas g)
	{
		switch (m_State)
		{
		case 0:
			return;

		case 1:
		case 2:
			// Adding the offset keeps the bar going on from the resource steps when state 2
			// follows state 1.
			m_Controller.setProgress(m_LoadStep + m_ProgressOffset);
			m_Controller.draw(g);
			return;

		case 3:
		case 4:
		case 5:
		{
			drawHud(g);

			if (m_SpeedupCycle < 0)
			{
				Rect box = DataUtils.obtainRect();
				TextBuffer title = GameController.getText(81).format(m_Session.getCurrentPlayer() + 1);
				TextBuffer prompt = GameController.getText(2);

				int width = Math.max(m_TextFont.measure(title), m_TextFont.measure(prompt));
				// Rounds the width up to even, for example 57 to 58, so the box centres on whole
				// pixels.
				if ((width & 1) == 1)
					width++;

				box.set(0, 0, width + 4, (m_TextFont.getHeight() + 2 << 1) + 5);
				box.x = m_ScreenWidth - box.width >> 1;
				box.y = m_ScreenHeight - box.height >> 1;
				box.grow(box, -2, -2);
				g.drawFrame(box, -1, 0, 2);
				box.grow(box, 2, 2);

				int y = 2 + box.y;
				int centerX = m_ScreenWidth >> 1;
				m_TextFont.drawCenteredTop(g, title, centerX, y);
				y += m_TextFont.getHeight() + 5;
				m_TextFont.drawCenteredTop(g, prompt, centerX, y);

				DataUtils.releaseRect(box);
				return;
			}

			Rect box = DataUtils.obtainRect();
			TextBuffer title = GameController.getText(80);
			TextBuffer trackName = GameController.getText(82 + m_Session.getTrack() - 1);
			int width = Math.max(m_TextFont.measure(title), m_TextFont.measure(trackName));

			TextBuffer count = new TextBuffer(32);
			// The count is padded to two digits, so 7 shows as "07".
			if (m_SpeedupCycle < 0)
			{
				count.append(0);
				count.append(0);
			}
			else if (m_SpeedupCycle < 10)
			{
				count.append(0);
				count.append(m_SpeedupCycle);
			}
			else
			{
				count.append(m_SpeedupCycle);
			}

			int countWidth = m_LargeFont.measure(count);
			box.set(0, 0, width + countWidth + 15 + 4,
					Math.max((m_TextFont.getHeight() << 1) + 10, m_LargeFont.getHeight()) + 4);
			box.x = m_ScreenWidth - box.width >> 1;
			box.y = m_ScreenHeight - box.height >> 1;
			box.grow(box, -2, -2);
			g.drawFrame(box, -1, 0, 2);
			box.grow(box, 2, 2);

			int y = 7 + box.y;
			// Centre of the left text column: box edge + 2 border + 5 margin + half the text
			// width; the count sits to the right of it.
			int x = (width >> 1) + 5 + 2 + box.x;
			m_TextFont.drawCenteredTop(g, title, x, y);
			y += m_TextFont.getHeight();
			m_TextFont.drawCenteredTop(g, trackName, x, y);

			int countY = box.y + (box.height >> 1);
			int countX = box.x + box.width - 2 - (countWidth >> 1);
			m_LargeFont.drawCentered(g, count, countX, countY);

			DataUtils.releaseRect(box);
			return;
		}

		case 6:
			drawHud(g);

			if (m_Session.getPhase() == 5)
			{
				int lineHeight = m_TextFont.getHeight();
				// Centres the summary frame in the area above the bar; the translation is undone
				// before returning.
				int offsetY = m_ScreenHeight - Hud.getBarHeight() - m_FullPanel.height >> 1;
				g.translate(0, offsetY);
				g.drawFrame(m_FullPanel, 16777215, 0, 1);
				g.drawImage(m_TrackIcon, m_ScreenWidth - m_TrackIcon.getWidth() >> 1, 8);

				int y = 8 + (m_TrackIcon.getHeight() + (lineHeight >> 1));
				TextBuffer heading = GameController.getText(118);
				drawCenteredText(g, m_TextFont, heading, y);

				m_SummaryPanel.draw(g);

				int promptY = m_FullPanel.y + m_FullPanel.height - 8 - m_TextFont.getHeight();
				TextBuffer prompt = GameController.getText(2);
				drawCenteredText(g, m_TextFont, prompt, promptY);

				g.translate(0, -offsetY);
				return;
			}
			break;

		case 7:
		{
			drawHud(g);

			if (m_Session.isSeriesOver())
			{
				drawFinalResult(g);
				return;
			}

			Rect box = DataUtils.obtainRect();
			TextBuffer title = GameController.getText(5);
			TextBuffer subtitle = GameController.getText(6);
			// The converted elapsed time is multiplied by 100 before it is formatted into text 7.
			TextBuffer timeText = GameController.getText(7).format(DataUtils.convertTime(m_Session.getElapsed()) * 100);
			TextBuffer prompt = GameController.getText(2);

			box.set(0, 0,
					Math.max(m_TextFont.measure(title), m_TextFont.measure(prompt)) + 4 + 64,
					(m_TextFont.getHeight() << 2) + 10 + 4);
			box.x = m_ScreenWidth - box.width >> 1;
			box.y = m_ScreenHeight - box.height >> 1;
			box.grow(box, -2, -2);
			g.drawFrame(box, -1, 0, 2);
			box.grow(box, 2, 2);

			int y = 2 + box.y;
			int centerX = m_ScreenWidth >> 1;
			m_TextFont.drawCenteredTop(g, title, centerX, y);
			y += m_TextFont.getHeight() + 5;
			m_TextFont.drawCenteredTop(g, subtitle, centerX, y);
			y += m_TextFont.getHeight();
			m_TextFont.drawCenteredTop(g, timeText, centerX, y);
			y += m_TextFont.getHeight() + 5;
			if (m_RestartTimer < 0)
				m_TextFont.drawCenteredTop(g, prompt, centerX, y);

			DataUtils.releaseRect(box);
			return;
		}

		case 8:
			drawHud(g);
			drawFinalResult(g);
			return;

		case 9:
			drawHud(g);
			return;

		case 10:
			drawHud(g);

			if (m_Controller.getState() == 1)
			{
				Rect box = DataUtils.obtainRect();
				TextBuffer title;
				if (m_Players > 1)
					title = GameController.getText(81).format(m_Session.getCurrentPlayer() + 1);
				else
					title = GameController.getText(169);
				TextBuffer prompt = GameController.getText(170);

				box.set(0, 0,
						Math.max(m_TextFont.measure(title), m_TextFont.measure(prompt)) + 4,
						(m_TextFont.getHeight() << 1) + 4 + 10 + m_NameInput.getBoxHeight());
				box.x = m_ScreenWidth - box.width >> 1;
				box.y = (m_ScreenHeight >> 1) - box.height + (m_NameInput.getBoxHeight() >> 1) + 2;
				Hud.setSoftkeys(42, 76);
				box.grow(box, -2, -2);
				g.drawFrame(box, -1, 0, 2);
				box.grow(box, 2, 2);

				int y = 2 + box.y;
				int centerX = m_ScreenWidth >> 1;
				m_TextFont.drawCenteredTop(g, title, centerX, y);
				y += m_TextFont.getHeight() + 5;
				m_TextFont.drawCenteredTop(g, prompt, centerX, y);

				TextInput input = m_NameInput;
				int inputY = input.palette.y;
				int inputX = input.palette.x;
				// The old arrow touch zones are cleared and then rebuilt below, one per letter per
				// row, so the zones always match the current text length.
				input.drawQueue.remove(4);
				input.drawQueue.remove(1);

				// Row of up arrows and the characters below them
				input.cursorView.setFrame(input.selStart);
				int top = inputY - input.cursorView.frameRect.height;
				int rowWidth = input.cursorView.frameRect.width * input.text.length();
				// A row wider than the palette is moved left by half the overflow: 8 cells of 16
				// pixels is 128 against 100, a shift of 14.
				if (rowWidth > input.palette.width)
					inputX -= rowWidth - input.palette.width >> 1;

				for (int i = 0; i < input.text.length(); i++)
				{
					int cellX = inputX + i * input.cursorView.frameRect.width;
					input.cursorView.draw(g, cellX, top);
					// Each zone records the letter index and +1 for up or -1 for down.
					input.drawQueue.add(4, i, 1, cellX, top, input.cursorView.frameRect.width, input.cursorView.frameRect.height);
					// Centres the letter inside its arrow cell.
					int charOffset = input.cursorView.frameRect.width - input.font.charWidth(input.text, i) >> 1;
					input.font.drawChar(g, input.text, i, cellX + charOffset, top + input.cursorView.frameRect.height);
				}

				// Row of down arrows
				int bottom = top + (input.cursorView.frameRect.height + input.font.getHeight());
				input.cursorView.setFrame(input.selEnd);
				for (int i = 0; i < input.text.length(); i++)
				{
					int cellX = inputX + i * input.cursorView.frameRect.width;
					input.cursorView.draw(g, cellX, bottom);
					input.drawQueue.add(4, i, -1, cellX, bottom, input.cursorView.frameRect.width, input.cursorView.frameRect.height);
				}

				DataUtils.releaseRect(box);
				return;
			}

			// With no name box drawn, zone 4 is removed so old arrows do not catch touches.
			Hud.getTouchZones().remove(4);
			break;

		default:
			break;
		}
	}

	/**
	 * Needs m_TrackIcon, loaded in state 1. The panel height leaves room for the bar, the icon,
	 * 3.5 text lines and 16 pixels of margin.
	 */
	public final void layoutSummary()
	{
		int height = m_ScreenHeight - Hud.getBarHeight() - m_TrackIcon.getHeight()
				- (m_TextFont.getHeight() * 3 + (m_TextFont.getHeight() >> 1));
		height -= 16;
		m_FullPanel.set(12, 8 + (m_TextFont.getHeight() << 1) + m_TrackIcon.getHeight(), m_ScreenWidth - 16 - 8, height);

		// The summary text is chosen by the session's summary index, counted from text 119.
		TextBuffer text = GameController.getText(119 + m_Session.getSummaryIndex());
		m_SummaryPanel = new SummaryPanel(m_TextFont, text, m_FullPanel, Hud.getCursorGlyph(), 1);

		// The frame then takes the panel's actual bounds, shrunk by 4, and is stretched up to y 0
		// by the header height, so it also encloses the icon and heading drawn in paint.
		m_FullPanel.set(m_SummaryPanel.bounds);
		m_FullPanel.grow(m_FullPanel, -4, -4);

		int headerHeight = m_TextFont.getHeight() * 3 + (m_TextFont.getHeight() >> 1) + m_TrackIcon.getHeight();
		m_FullPanel.y = 0;
		m_FullPanel.height += headerHeight;

		m_Session.getView().refresh();
	}

	private void drawHud(Canvas g)
	{
		// The markers must be added before display.draw renders them; each point is projected
		// through the session into m_ProfileMax.
		for (int i = 0; i < m_ProfileLen; i++)
		{
			m_Session.project(m_Profile[i], m_ProfileMax);
			int color = RIDE_MODEL_COLORS[m_Controller.getSetting(1 + m_Session.getCurrentPlayer())];
			display.addMarker(m_ProfileMax.x, m_ProfileMax.y, color);
		}

		display.draw(g, m_Session.getViewMatrix());
		Hud.draw(g);

		// Race type 2 has no time or score boxes.
		if (m_Session.getRaceType() != 2)
		{
			int timeWidth = m_LargeFont.measure(m_PanelName);
			int timeX = m_ScreenWidth - timeWidth >> 1;
			m_OverlayRect.set(timeX - 2, -1, timeWidth + 4, m_LargeFont.getHeight() + 2);
			g.fillRect(m_OverlayRect, 0);
			m_LargeFont.drawAt(g, m_PanelName, timeX, 1);

			TextBuffer label = GameController.getText(4);
			// The box is at least as wide as the widest seven-digit score, so its size does not
			// change as the score grows.
			int minWidth = m_ScoreWidth + 4;
			m_OverlayRect.set(0, 0, m_ScoreFont.measure(label) + 4, (m_ScoreFont.getHeight() << 1) - 2);
			if (m_OverlayRect.width < minWidth)
				m_OverlayRect.width = minWidth;
			g.fillRect(m_OverlayRect, -16777216);
			m_ScoreFont.drawAt(g, label, 2, 0);
			int scoreY = 0 + (m_ScoreFont.getHeight() - 2);
			m_ScoreFont.drawAt(g, m_MaxStr, 2, scoreY);

			// The second player's box mirrors the first one at the right edge, with the label and
			// score right-aligned.
			if (m_Players > 1)
			{
				int secondMinWidth = m_ScoreWidth + 4;
				m_OverlayRect.set(0, 0, m_ScoreFont.measure(label) + 4, (m_ScoreFont.getHeight() << 1) - 2);
				if (m_OverlayRect.width < secondMinWidth)
					m_OverlayRect.width = secondMinWidth;
				m_OverlayRect.x = m_ScreenWidth - m_OverlayRect.width;
				g.fillRect(m_OverlayRect, -16777216);

				int labelX = m_ScreenWidth - m_ScoreFont.measure(label) - 2;
				m_ScoreFont.drawAt(g, label, labelX, 0);
				int scoreX = m_ScreenWidth - m_ScoreFont.measure(m_CurStr) - 2;
				int secondScoreY = 0 + (m_ScoreFont.getHeight() - 2);
				m_ScoreFont.drawAt(g, m_CurStr, scoreX, secondScoreY);
			}
		}

		// The overlay message sits one text line below the taller of the top boxes, and shows
		// while its timer is positive.
		int top = Math.max(m_ScoreFont.getHeight(), m_LargeFont.getHeight());
		if (m_OverlayTimer > 0 && m_OverlayText != null)
			drawCenteredText(g, m_TextFont, m_OverlayText, top + m_TextFont.getHeight());
	}

	/**
	 * layout must be 0..5. The offset adds up the counts of the earlier layouts; for example,
	 * layout 2 starts at 8 + 6 = 14 points, index 42.
	 */
	private void loadSegments(int layout)
	{
		int offset = 0;
		m_ProfileLen = RIDE_MAPS[layout];

		for (int i = 0; i < layout; i++)
			offset += RIDE_MAPS[i];

		int index = offset * 3;
		for (int i = 0; i < m_ProfileLen; i++)
		{
			m_Profile[i].set(RIDE_MODEL_DATA[index], RIDE_MODEL_DATA[index + 1], RIDE_MODEL_DATA[index + 2]);
			index += 3;
		}
	}

	private void drawCenteredText(Canvas g, Font font, TextBuffer text, int y)
	{
		int width = font.measure(text);
		font.drawAt(g, text, m_ScreenWidth - width >> 1, y);
	}

	/**
	 * Shows the formatted text under the top boxes for 2000 ms; refreshLabels counts the time
	 * down.
	 */
	public final void showMessage(int textId, int value)
	{
		m_OverlayText = GameController.getText(textId).format(value);
		m_OverlayTimer = 2000;
	}
}
