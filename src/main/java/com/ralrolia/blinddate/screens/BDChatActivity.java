/*
 * Runs one chat screen with another user, either a normal chat or a blind-date chat as chosen by
 * the "bc" intent extra. onCreate stores the application's socket in BDChatService.mSocket, builds
 * the header from intent extras and requests the first page of history over REST. That first page
 * builds the list through initChatUI, and later pages load as the user scrolls toward older
 * messages. Sending, typing, unread clearing, deletion and blind-date answers go out as socket
 * emits, while messages, typing, online status, blocks and interest answers come back through the
 * onEvent handlers on the main thread. In a blind-date chat the smaller of the two users' message
 * counts drives a progress ring, the blur of the partner's photo and, from 30 on, a prompt asking
 * both users whether to go on a blind date.
 */
package com.ralrolia.blinddate.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.ChatMessageAdapter;
import com.ralrolia.blinddate.application.BDApplication;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.EmojiKeyboard;
import com.ralrolia.blinddate.customcomponents.cardview.cardstack.RippleAnimation;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.events.BDInterestEvent;
import com.ralrolia.blinddate.events.BlockUserEvent;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.OnlineStatusEvent;
import com.ralrolia.blinddate.events.RefreshContactsListEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.ChatHistoryResponse;
import com.ralrolia.blinddate.network.models.Message;
import com.ralrolia.blinddate.network.models.Photo;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDChatActivity extends BDActivity implements
		View.OnClickListener {

	private static final int REQUEST_LOGIN = 0;

	/**
	 * Number of messages asked for in each history page, sent as the "limit" parameter.
	 */
	private static int MESSAGE_PAGE_LIMIT = 20;
	/**
	 * Item count recorded when the scroll listener last asked for a page; another page is asked
	 * for only once the list has grown past it. For example, after a first page of 20, reaching
	 * the oldest item sets this to 20 and loads more; if that page brings nothing, the count stays
	 * 20 and no further request is made.
	 */
	private int MESSAGE_PAGE_OFFSET = 0;

	/**
	 * Milliseconds of input silence after which onTypingTimeout sends "stop_typing"; every text
	 * change restarts this delay.
	 */
	private static final int TYPING_TIMER_LENGTH = 600;
	private LinearLayoutManager mLayoutManager;

	private Boolean isOnline = true;
	/**
	 * Chat partner's id from the "userid" extra. It is also the key into BDChatService's contact
	 * maps. onDestroy sets it to null, and the typing watcher, attemptSend and the online-status
	 * events all check for null before acting.
	 */
	public static String mUserId;
	/**
	 * Read from the "bc" extra. It selects the toolbar, the contact map, the filtering of incoming
	 * chat events and the "bc" flag in every socket payload.
	 */
	public static boolean isBlindMatch;
	/**
	 * Newest message at index 0, because live messages are inserted at the front and history pages
	 * are appended at the back. The last element is therefore the oldest loaded message, whose id
	 * is the cursor for the next page.
	 */
	private ArrayList<Message> mMessages = new ArrayList<Message>();
	private RecyclerView.Adapter mAdapter;
	/**
	 * Starts true so the scroll listener cannot ask for a page before the first response; both
	 * onResponse and onFailure set it back to false.
	 */
	private boolean areItemsLoading = true;
	/**
	 * True after a "typing" emit that has not yet been followed by a "stop_typing" or a send.
	 */
	private boolean mTyping = false;
	int visibleItemCount, totalItemCount, lastVisibleItem;
	private Handler mTypingHandler = new Handler();
	private String mUsername;
	private String mPic;
	private String mGender;

	private FrameLayout layoutEmojiKeyboard;
	private EditText mInputMessageView;
	private LinearLayout layout_network_error_container;
	private RecyclerView mMessagesView;
	View goOnBdDialog, goOnBdWaitDialog;
	private ImageView img_bd_user, img_user, image_bd_online_status,
			image_online_status;
	private TextView text_bd_online_status, text_online_status,
			text_blinddate_itermediate_dialog;
	private DonutProgress bd_progress;
	private ProgressBar img_user_loader, img_bd_user_loader;
	private PopupWindow popupWindow;
	private View internalLoader;

	/**
	 * toCount counts messages sent by this user and fromCount those sent by the partner. Both are
	 * set from the history summary and then incremented by live message events; attemptSend and
	 * the blind-date progress read them.
	 */
	private int toCount = 0, fromCount = 0;

	/**
	 * Whether the overflow menu shows "view profile". onCreate defaults the extra to true, but
	 * onNewIntent defaults it to false when the new intent lacks it.
	 */
	private boolean isShowViewProfile = true;

	/**
	 * Each side's blind-date answer as the text "true" or "false", or null while unanswered;
	 * updateGoOnBdView turns an empty string into null.
	 */
	private String interested_BD_user, interested_BD_me;

	private LinearLayout typing_layout;

	/**
	 * Partner summary built from the intent extras and handed to the profile screen from the
	 * overflow menu.
	 */
	private UserBaseModel userBaseModel;

	// Tells the other user that typing has stopped
	private Runnable onTypingTimeout = new Runnable() {
		@Override
		public void run() {
			// attemptSend clears mTyping without emitting, so a timeout that fires after a send
			// returns here and sends no "stop_typing".
			if (!mTyping)
				return;

			mTyping = false;

			JSONObject obj = new JSONObject();
			try {
				obj.put("from", BDConstants.sharedPrefUtils.getString(
						BDConstants.SHARED_PREF_KEY_MY_ID, ""));
				obj.put("to", mUserId);
				obj.put("bc", isBlindMatch);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BDChatService.mSocket.emit("stop_typing", obj);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		// Runs first so BDChatService.mSocket is set before getPaginatedChat, getBDInterests and
		// any other code here emits on it.
		connectSocket();
		// initUI sets mUserId and isBlindMatch, which the history request and the interest check
		// below both need.
		initUI();
		Utils.sendGoogleTracking(this, "Chat Screen");
		addKeyboardOpenListener();

		// The message list and adapter are not built here; getPaginatedChat calls initChatUI when
		// the first page arrives.
		getPaginatedChat();

		// refresh blinddate and normal contacts
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				EventBus.getDefault().post(new RefreshContactsListEvent());
			}
		}, 500);

		// Only blind-date chats ask the server for both users' go-on-a-date answers.
		if (isBlindMatch) {
			getBDInterests();
		}
		isShowViewProfile = getIntent()
				.getBooleanExtra("showViewProfile", true);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Rebuilds the adapter and listeners over the existing mMessages and clears unread again.
		// Only showViewProfile is read from the new intent; initUI does not run again.
		initChatUI();
		isShowViewProfile = intent.getBooleanExtra("showViewProfile", false);
	}

	/**
	 * Emits "check_blinddate_contact" and reads both answers from the acknowledgement's first
	 * argument. Any failure leaves both answers null, which updateGoOnBdView treats as "nobody has
	 * answered yet".
	 */
	private void getBDInterests() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("from",
					BDConstants.sharedPrefUtils.getString(
							BDConstants.SHARED_PREF_KEY_MY_ID, ""));
			obj.put("to", mUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BDChatService.mSocket.emit("check_blinddate_contact", obj, new Ack() {

			@Override
			public void call(Object... args) {

				// Runs on the socket's thread, not the main thread, so the views are updated on the main thread.
				BDLogger.log("Debug", "args: " + args);
				try {

					JSONObject data = (JSONObject) args[0];

					// optString with a null fallback keeps a missing key as null, meaning
					// unanswered.
					interested_BD_me = data.optString(
							"from_interested_in_blinddate", null);
					interested_BD_user = data
							.optString("to_interested_in_blinddate", null);
				} catch (Exception e) {
					e.printStackTrace();
					interested_BD_me = null;
					interested_BD_user = null;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateGoOnBdView();
					}
				});
			}
		});
	}

	/**
	 * Compares the root view height with the visible window frame. A difference above 300 px is
	 * taken as the soft keyboard being open, and the emoji panel is then hidden so the two are
	 * never shown together. For example, with a root of 1920 px and a visible frame of 1100 px the
	 * difference is 820, so the panel hides. The check runs on every global layout.
	 */
	private void addKeyboardOpenListener() {

		// Keyboard opening listener (to hide emoji keyboard if keyboard shows)
		final View activityRootView = findViewById(R.id.activity_root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);
						int heightDiff = activityRootView.getRootView()
								.getHeight() - (r.bottom - r.top);
						if (heightDiff > 300) {
							layoutEmojiKeyboard.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Called from every onResume because onPause unbinds the emoji keyboard. Failures are caught,
	 * so the panel may simply stay empty.
	 */
	private void initEmojiKeyboard() {
		try {

			// Init emoji keyboard
			layoutEmojiKeyboard = (FrameLayout) findViewById(R.id.layout_emoji_keyboard);
			layoutEmojiKeyboard.addView(EmojiKeyboard.getInstance(this));
			EmojiKeyboard.bindKeyboardToEditText(mInputMessageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUI() {

		mUserId = getIntent().getStringExtra("userid");
		mUsername = getIntent().getStringExtra("username");
		mPic = getIntent().getStringExtra("pic");
		mGender = getIntent().getStringExtra("gender");
		// The age defaults to 0 when the extra is missing, and handleHeader then shows ", 0".
		int age = getIntent().getIntExtra("age", 0);

		// Must be read before handleHeader, which picks the toolbar from it.
		isBlindMatch = getIntent().getBooleanExtra("bc", false);

		layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
		mInputMessageView = (EditText) findViewById(R.id.message_input);
		img_user_loader = (ProgressBar) findViewById(R.id.img_user_loader);
		img_bd_user_loader = (ProgressBar) findViewById(R.id.img_bd_user_loader);
		mMessagesView = (RecyclerView) findViewById(R.id.messages);

		// Layout for showing typing text
		typing_layout = (LinearLayout) findViewById(R.id.typing_layout);

		internalLoader = findViewById(R.id.layout_loading);

		text_blinddate_itermediate_dialog = (TextView) findViewById(R.id.text_blinddate_itermediate_dialog);

		Utils.hideKeyboard(this, mInputMessageView);

		bd_progress = (DonutProgress) findViewById(R.id.bd_progress);

		findViewById(R.id.button_menu).setOnClickListener(this);
		findViewById(R.id.button_bd_menu).setOnClickListener(this);

		handleHeader(age);

		// Only id, name, photo and gender are known here, all taken from the intent extras.
		userBaseModel = new UserBaseModel();
		userBaseModel.set_id(mUserId);
		userBaseModel.setName(mUsername);

		Photo proPic = new Photo();
		proPic.setImage(mPic);
		userBaseModel.setProfile_photo(proPic);
		userBaseModel.setGender(mGender);
	}

	/**
	 * Shows one of two toolbars. The blind-date toolbar hides identity: at most the first two
	 * characters of the name followed by "...", and a blurred avatar and background. The normal
	 * toolbar shows the full name and a sharp round avatar. The city is filled in only when the
	 * "loc" extra is non-empty.
	 */
	private void handleHeader(int age) {
		if (isBlindMatch) {
			findViewById(R.id.layout_normal_toolbar).setVisibility(View.GONE);
			findViewById(R.id.layout_bd_toolbar).setVisibility(View.VISIBLE);

			img_bd_user = (ImageView) findViewById(R.id.img_bd_user);
			text_bd_online_status = (TextView) findViewById(R.id.text_bd_last_active_time);
			image_bd_online_status = (ImageView) findViewById(R.id.image_bd_online_status);

			findViewById(R.id.button_bd_back).setOnClickListener(this);

			String name = mUsername;

			// For example, "Alexandra" becomes "Al..."; a name of two characters or fewer is kept
			// whole before the "..." is added.
			if (name != null && name.length() > 2) {
				name = name.substring(0, 2);
			}
			name = name + "...";

			((TextView) findViewById(R.id.text_bd_name)).setText(name);
			((TextView) findViewById(R.id.text_bd_age)).setText(", " + age);

			if (getIntent().getStringExtra("loc") != null
					&& getIntent().getStringExtra("loc").length() > 0) {
				((TextView) findViewById(R.id.text_bd_city)).setText(getIntent()
						.getStringExtra("loc"));
			}

			// With a photo name, the tiny image goes to both the round avatar and the full
			// background. Without one, both use the bundled placeholder drawable.
			if (mPic.length() > 0) {

				// The avatar is center-cropped, blurred (flag true) and drawn by
				// RoundedBitmapDisplayer with a 10000 px corner radius, which rounds it fully into
				// a circle. The loader spinner shows while the image loads.
				ImageLoader.getInstance().displayImage(
						BDConstants.MEDIA_URL + "usr-img/tiny/"
								+ mPic, img_bd_user,
						Utils.getCircularUserImageOptions(mGender),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

								try {
									img_bd_user_loader.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								try {
									img_bd_user_loader.setVisibility(View.GONE);

									try {
										Bitmap bd_temp = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.img_bd_chat_temp);

										if (bd_temp != null) {
											new RoundedBitmapDisplayer(10000)
													.display(Utils.getBlurImage(
															Utils.cropBitmapCenter(bd_temp),
															true),
															new ImageViewAware(
																	(ImageView) view),
															null);
											img_bd_user_loader
													.setVisibility(View.GONE);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {

									try {
										new RoundedBitmapDisplayer(10000)
												.display(Utils
														.getBlurImage(
																Utils.cropBitmapCenter(loadedImage),
																true),
														new ImageViewAware(
																(ImageView) view),
														null);
										img_bd_user_loader
												.setVisibility(View.GONE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								try {
									img_bd_user_loader
											.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				// The background behind the blind-date toolbar gets the same image, blurred but
				// not cropped or rounded.
				ImageLoader.getInstance().displayImage(
						BDConstants.MEDIA_URL + "usr-img/tiny/"
								+ mPic, (ImageView) findViewById(R.id.img_user_bg),
						Utils.getUserImageOptios(mGender), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								try {
									Bitmap bd_temp = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.img_bd_chat_temp);

									if (bd_temp != null) {
										((ImageView) view).setImageBitmap(Utils
												.getBlurImage(bd_temp, true));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								((ImageView) view).setImageBitmap(Utils
										.getBlurImage(loadedImage, true));
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			} else {
				// Same placeholder treatment as the failure callbacks, applied without attempting
				// a network load.
				try {
					Bitmap bd_temp = BitmapFactory.decodeResource(
							getResources(), R.drawable.img_bd_chat_temp);

					if (bd_temp != null) {
						new RoundedBitmapDisplayer(10000).display(Utils
								.getBlurImage(Utils.cropBitmapCenter(bd_temp),
										true), new ImageViewAware(img_bd_user),
								null);
						img_bd_user_loader.setVisibility(View.GONE);
					}
					((ImageView) findViewById(R.id.img_user_bg))
							.setImageBitmap(Utils.getBlurImage(bd_temp, true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {

			findViewById(R.id.layout_normal_toolbar).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_bd_toolbar).setVisibility(View.GONE);

			img_user = (ImageView) findViewById(R.id.img_user);
			text_online_status = (TextView) findViewById(R.id.text_last_active_time);
			image_online_status = (ImageView) findViewById(R.id.image_online_status);

			findViewById(R.id.button_back).setOnClickListener(this);
			((TextView) findViewById(R.id.text_name)).setText(mUsername);
			((TextView) findViewById(R.id.text_age)).setText(", " + age);

			if (getIntent().getStringExtra("loc") != null
					&& getIntent().getStringExtra("loc").length() > 0) {
				((TextView) findViewById(R.id.text_city)).setText(getIntent()
						.getStringExtra("loc"));
			}

			// The normal-chat avatar uses blur flag false and keeps the circular crop.
			ImageLoader.getInstance().displayImage(
					BDConstants.MEDIA_URL + "usr-img/tiny/"
							+ mPic, img_user,
					Utils.getCircularUserImageOptions(mGender),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							try {
								img_user_loader.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							try {
								img_user_loader.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {

								try {
									new RoundedBitmapDisplayer(10000)
											.display(Utils.getBlurImage(Utils
													.cropBitmapCenter(loadedImage),
													false), new ImageViewAware(
													(ImageView) view), null);
									img_user_loader.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							try {
								img_user_loader.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Every emit on this screen goes through the static BDChatService.mSocket set here.
	 */
	private void connectSocket() {

		// Take the application's socket
		BDChatService.mSocket = ((BDApplication) getApplication()).getSocket();

		// Make sure socket is connected
		BDChatService.mSocket.connect();

	}

	/**
	 * Called when the first history page arrives and from onNewIntent. Each call creates a new
	 * ChatMessageAdapter over the same mMessages list, so messages already loaded stay in place.
	 */
	private void initChatUI() {
		
		// Setup message view
		mAdapter = new ChatMessageAdapter(mUserId,
				mMessages);
		mLayoutManager = new LinearLayoutManager(this);
		// With reverse layout, adapter position 0 (the newest message) is drawn at the bottom.
		// That is why scrollToBottom scrolls to position 0 and why older pages appear at the top.
		mLayoutManager.setReverseLayout(true);
		mLayoutManager.setStackFromEnd(true);
		mMessagesView.setLayoutManager(mLayoutManager);

		mMessagesView.setAdapter(mAdapter);

		mMessagesView.setItemViewCacheSize(20);
		mMessagesView.setDrawingCacheEnabled(true);
		mMessagesView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		addListenersToRecyclerView();

		mInputMessageView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Typing events are sent only while the socket is connected and a chat partner is
				// set; mUserId is cleared in onDestroy. An emptied input, as after sending, is no
				// typing.
				if (mUserId == null || !BDChatService.mSocket.connected() || s.length() == 0)
					return;

				// Only the first change of a burst emits "typing". Later changes only push the
				// timeout back. For example, three keystrokes 200 ms apart give one "typing" emit,
				// then one "stop_typing" 600 ms after the last keystroke.
				if (!mTyping) {
					mTyping = true;

					JSONObject obj = new JSONObject();
					try {
						obj.put("from", BDConstants.sharedPrefUtils.getString(
								BDConstants.SHARED_PREF_KEY_MY_ID, ""));
						obj.put("to", mUserId);
						obj.put("bc", isBlindMatch);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BDChatService.mSocket.emit("typing", obj);
				}

				mTypingHandler.removeCallbacks(onTypingTimeout);
				mTypingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.send_button).setOnClickListener(this);
		findViewById(R.id.emoticons_button).setOnClickListener(this);
		findViewById(R.id.keyboard_button).setOnClickListener(this);

		// Reset previous unread
		clearUnreadCount();
	}

	/**
	 * Refreshes the partner's status from the cached contact map and redraws the list. mAdapter
	 * stays null until the first page arrives, which is why it is checked. The emoji keyboard is
	 * re-bound here because onPause unbinds it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		updateOnlineStatus();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// Init emoji keyboard
		initEmojiKeyboard();

		scrollToBottom();

	}

	/**
	 * Builds a new popup on every tap and keeps only the newest one in popupWindow, which
	 * hideOverlay dismisses. The menu rows send their clicks to this activity's onClick, where
	 * they are told apart by view id.
	 */
	private void showOverFlow() {
		
		try {
			
			popupWindow = new PopupWindow(BDChatActivity.this);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView = layoutInflater.inflate(
					R.layout.popup_chat_menu_options, null);

			// Hidden when the screen was opened with showViewProfile false; the row's listener is
			// still set, but the row cannot be tapped while it is gone.
			if (!isShowViewProfile) {
				customView.findViewById(R.id.layout_view_profile)
						.setVisibility(View.GONE);
			}

			customView.findViewById(R.id.layout_block).setOnClickListener(this);
			customView.findViewById(R.id.layout_report_abuse).setOnClickListener(this);
			customView.findViewById(R.id.layout_view_profile)
					.setOnClickListener(this);
			customView.findViewById(R.id.layout_delete).setOnClickListener(this);

			popupWindow.setFocusable(true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(customView);

			// A background is set so that, together with focusable, a tap outside the popup closes
			// it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(
					ContextCompat.getColor(this, android.R.color.transparent)));

			// Shifts the popup up by 20 dp so it overlaps the menu button instead of hanging below
			// it.
			popupWindow.showAsDropDown(findViewById(R.id.button_menu), 0, -Utils.dp2px(getResources(), 20));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The blind-date menu only offers block and delete. It has no report or profile rows, so the
	 * partner's identity stays hidden.
	 */
	private void showOverFlowBD() {
		
		try {
			
			popupWindow = new PopupWindow(BDChatActivity.this);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView = layoutInflater.inflate(
					R.layout.popup_chat_menu_options_bd, null);

			customView.findViewById(R.id.layout_block).setOnClickListener(this);
			customView.findViewById(R.id.layout_delete)
					.setOnClickListener(this);

			popupWindow.setFocusable(true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(customView);

			popupWindow.setBackgroundDrawable(new ColorDrawable(
					ContextCompat.getColor(this, android.R.color.transparent)));

			popupWindow.showAsDropDown(findViewById(R.id.button_bd_menu), 0, -Utils.dp2px(getResources(), 20));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used after any menu action. It does nothing when no popup was ever created or it is already
	 * closed.
	 */
	public void hideOverlay() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * Sets this user's unread count in the cached contact entry to zero. If the entry's friend_id
	 * is this user's id, the count is stored as toUnreadCount; otherwise it is fromUnreadCount. A
	 * missing entry throws and is caught, and the "clear_unread" emit to the server still happens.
	 */
	private void clearUnreadCount() {

		String myId = BDConstants.sharedPrefUtils.getString(
				BDConstants.SHARED_PREF_KEY_MY_ID, "");
		try {
			if (isBlindMatch) {
				if (BDChatService.blindContactsMap.get(mUserId).getFriend_id()
						.equalsIgnoreCase(myId))
					BDChatService.blindContactsMap.get(mUserId)
							.setToUnreadCount(0);
				else
					BDChatService.blindContactsMap.get(mUserId)
							.setFromUnreadCount(0);
			} else {
				if (BDChatService.normalContactsMap.get(mUserId)
						.getFriend_id().equalsIgnoreCase(myId))
					BDChatService.normalContactsMap.get(mUserId)
							.setToUnreadCount(0);
				else
					BDChatService.normalContactsMap.get(mUserId)
							.setFromUnreadCount(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("from", myId);
			obj.put("to", mUserId);
			obj.put("bc", isBlindMatch);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BDChatService.mSocket.emit("clear_unread", obj);

		// Posts a status event so other subscribers refresh; this activity's own handler only acts
		// when the event's user id matches mUserId.
		EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));
	}

	@Override
	public void onDestroy() {

		// Destroy variables
		mUserId = null;

		super.onDestroy();
	}

	/**
	 * Live messages go in front because index 0 is the newest and is drawn at the bottom. The
	 * scroll waits 200 ms so the list has laid out the new row first.
	 */
	private void addMessage(Message message) {

		mMessages.add(0, message);

		mAdapter.notifyDataSetChanged();

		mMessagesView.postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollToBottom();
			}
		}, 200);
	}

	private void addTyping() {

		typing_layout.setVisibility(View.VISIBLE);
	}

	private void removeTyping() {

		typing_layout.setVisibility(View.GONE);
	}

	/**
	 * Nothing is sent without a partner id or a connected socket. The message is not added to the
	 * list here; it appears when the ChatEvent.EVENT_MESSAGE_SENT event reaches onEvent, and the
	 * acknowledgement is only logged.
	 */
	private void attemptSend() {

		if (mUserId == null || !BDChatService.mSocket.connected())
			return;

		// Limits unanswered messages: once 5 have been sent and none received, an alert shows
		// instead. For example, toCount 5 and fromCount 0 blocks sending, while toCount 7 and
		// fromCount 1 allows it.
		if (toCount >= 5 && fromCount == 0) {

			showAlertDialog(null,
					getString(R.string.chat_activity_please_wait_for_user_to_respond),
					0, getString(R.string.button_ok), null, true, null);
		} else {

			// Marks typing as finished so a pending onTypingTimeout returns without emitting.
			mTyping = false;

			String message = mInputMessageView.getText().toString().trim();

			// Whitespace-only input is trimmed to empty, so nothing is sent and focus returns to
			// the input.
			if (TextUtils.isEmpty(message)) {
				mInputMessageView.requestFocus();
				return;
			}

			JSONObject obj = new JSONObject();

			try {
				obj.put("message", message);
				obj.put("message_source", "web");
				obj.put("from", BDConstants.sharedPrefUtils.getString(
						BDConstants.SHARED_PREF_KEY_MY_ID, ""));
				obj.put("to", mUserId);
				obj.put("is_flirt_message", false);
				obj.put("bc", isBlindMatch);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing the input triggers onTextChanged with empty text, which returns early, so
			// no new "typing" emit follows the send.
			mInputMessageView.setText("");
			
			BDChatService.mSocket.emit("send_message", obj, new Ack() {
				public void call(Object... args) {
					BDLogger.log("args", args[0].toString());
				}
			});
		}

	}

	/**
	 * Sends this user's answer and records it locally as "true" or "false". updateGoOnBdView then
	 * shows the wait dialog if the partner has not answered, or the result if they have.
	 */
	private void sendBDResponse(boolean response) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("from", BDConstants.sharedPrefUtils.getString(
					BDConstants.SHARED_PREF_KEY_MY_ID, ""));
			obj.put("to", mUserId);
			obj.put("value", response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BDChatService.mSocket.emit("blinddate_interest", obj);
		
		interested_BD_me = response + "";
		updateGoOnBdView();
	}

	/**
	 * Position 0 is the newest message, which the reversed layout draws at the bottom.
	 */
	private void scrollToBottom() {
		mMessagesView.scrollToPosition(0);
	}

	/**
	 * A first back press only closes an open emoji panel; a later one leaves the screen with a
	 * slide animation.
	 */
	@Override
	public void onBackPressed() {
		if (layoutEmojiKeyboard.getVisibility() == View.VISIBLE) {
			toggleEmojiKeyboard();
		} else {
			super.onBackPressed();

			// Unbind emoji keyboard controller
			EmojiKeyboard.unbindKeyboard();
			overridePendingTransition(R.anim.anim_slide_right_in,
					R.anim.anim_slide_left_out);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unbind emoji keyboard controller
		EmojiKeyboard.unbindKeyboard();
	}

	/**
	 * Handles both the screen's own buttons and the popup menu rows, told apart by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.keyboard_button:

			// Closes the emoji panel before showing the soft keyboard so the two do not overlap.
			mInputMessageView.requestFocus();
			if (layoutEmojiKeyboard.getVisibility() == View.VISIBLE)
				layoutEmojiKeyboard.setVisibility(View.GONE);
			Utils.showKeyboard(this, mInputMessageView);
			break;

		case R.id.emoticons_button:

			toggleEmojiKeyboard();
			break;

		case R.id.send_button:

			attemptSend();
			break;

		case R.id.layout_view_profile:
			Intent intent = new Intent(this, BDOtherUsersActivity.class);
			intent.putExtra(BDConstants.INTENT_PARAM_USER, userBaseModel);
			startActivity(intent);
			hideOverlay();
			overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_none);
			break;

		case R.id.layout_block:
			try {
				Utils.blockUser(this, mUserId);
				hideOverlay();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.layout_report_abuse:
			try {
				Utils.reportAbuse(this, mUserId, mUsername);
				hideOverlay();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Deleting emits "delete_chat", empties the local list, updates the overall unread count
		// through Utils.changeOverallCount and then closes the screen.
		case R.id.layout_delete:

			JSONObject obj = new JSONObject();
			try {
				obj.put("from", BDConstants.sharedPrefUtils.getString(
						BDConstants.SHARED_PREF_KEY_MY_ID, ""));
				obj.put("to", mUserId);
				obj.put("bc", isBlindMatch);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BDChatService.mSocket.emit("delete_chat", obj);

			try {
				// mAdapter is null until the first page arrives, and the catch covers a delete
				// made before then.
				mMessages.clear();
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideOverlay();
			Utils.changeOverallCount(mUserId, isBlindMatch, true);

			// Finish this activity in a delayed method
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
			break;

		case R.id.button_back:
			onBackPressed();
			break;

		case R.id.button_bd_back:
			onBackPressed();
			break;

		case R.id.button_bd_menu:
			showOverFlowBD();
			break;

		case R.id.button_menu:
			showOverFlow();
			break;
		}
	}

	/**
	 * The panel opens 200 ms after the soft keyboard is hidden. If it opened at once, the
	 * keyboard-open layout listener could still measure the keyboard as open and hide the panel
	 * again.
	 */
	private void toggleEmojiKeyboard() {
		if (layoutEmojiKeyboard.getVisibility() == View.VISIBLE) {
			layoutEmojiKeyboard.setVisibility(View.GONE);
		} else {

			// Hide keyboard if visible
			Utils.hideKeyboard(this, mInputMessageView);

			mInputMessageView.postDelayed(new Runnable() {

				@Override
				public void run() {
					layoutEmojiKeyboard.setVisibility(View.VISIBLE);

				}
			}, 200);
		}
	}

	// Shows whether the other user is online or when they were last active
	private void updateOnlineStatus() {
		// Reads the partner's record from the matching contact map. A missing entry throws and is
		// caught, leaving the header as it was. Online shows the indicator icon; offline shows the
		// formatted last-activity time. In a normal chat both are hidden when that time is null,
		// empty or formats to empty.
		try {

			if (isBlindMatch) {
				isOnline = BDChatService.blindContactsMap
						.get(mUserId).getFriend().is_online();
			} else {
				isOnline = BDChatService.normalContactsMap
						.get(mUserId).getFriend().is_online();
			}
			if (isOnline) {

				if (isBlindMatch) {
					text_bd_online_status
							.setText(getString(R.string.text_right_drawer_online));
					image_bd_online_status.setVisibility(View.VISIBLE);
					text_bd_online_status.setVisibility(View.GONE);
				} else {
					text_online_status
							.setText(getString(R.string.text_right_drawer_online));
					image_online_status.setVisibility(View.VISIBLE);
					text_online_status.setVisibility(View.GONE);
				}

			} else {
				String date;
				if (isBlindMatch) {
					date = Utils.getFormattedDateChatContacts(this,
							BDChatService.blindContactsMap
									.get(mUserId).getFriend()
									.getLast_activity_at());
					text_bd_online_status.setText(date);
					image_bd_online_status.setVisibility(View.GONE);
					text_bd_online_status.setVisibility(View.VISIBLE);
				} else {
					if (BDChatService.normalContactsMap
							.get(mUserId).getFriend().getLast_activity_at() != null
							&& !BDChatService.normalContactsMap
									.get(mUserId).getFriend()
									.getLast_activity_at().isEmpty()) {
						date = Utils
								.getFormattedDateChatContacts(
										this,
										BDChatService.normalContactsMap
												.get(mUserId).getFriend()
												.getLast_activity_at());

						if (!date.isEmpty()) {
							text_online_status.setText(date);
							text_online_status.setVisibility(View.VISIBLE);
						} else {
							text_online_status.setVisibility(View.GONE);
						}
						image_online_status.setVisibility(View.GONE);
					} else {
						image_online_status.setVisibility(View.GONE);
						text_online_status.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages backwards through the history with a cursor. The first request has no message_id;
	 * later ones pass the id of the oldest loaded message, the last element of mMessages, with the
	 * page limit. For example, with 20 messages loaded the request carries the id of the
	 * twentieth.
	 */
	private void getPaginatedChat() {
		
		internalLoader.setVisibility(View.VISIBLE);

		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(
				"from",
				BDConstants.sharedPrefUtils.getString(
						BDConstants.SHARED_PREF_KEY_MY_ID, ""));
		params.put("to", mUserId);
		params.put("blinddate", isBlindMatch);
		params.put("limit", MESSAGE_PAGE_LIMIT);

		if (mMessages.size() != 0)
			params.put("message_id", mMessages.get(mMessages.size() - 1)
					.get_id());

		// The request is made only when BDApiClient returns a client; given a null client, the
		// method sends nothing.
		if (BDApiClient.getChatInstance(
				this, layout_network_error_container, false) != null) {

			BDApiClient.getChatInstance(this,
							layout_network_error_container, false)
					.getChatHistory(params)
					.enqueue(new Callback<ChatHistoryResponse>() {
						@Override
						public void onResponse(
								Call<ChatHistoryResponse> call,
								Response<ChatHistoryResponse> response) {
							try {
								areItemsLoading = false;
								// An unsuccessful reply with an error body shows that body's
								// "message" field. A parse failure falls through to the catch,
								// which shows the generic service error.
								if (response != null
										&& !response.isSuccessful()
										&& response.errorBody() != null) {
									
									internalLoader.setVisibility(View.GONE);

									JSONObject json = new JSONObject(response
											.errorBody().string());
									String errorMessage = json
											.getString("message");

									showAlertDialog(
											null,
											errorMessage,
											0,
											getString(R.string.button_ok),
											null, true, null);
								} else {
									if (response.body() != null) {
										
										boolean shouldBeBottom = false;
										
										// First page: set up the list
										if (mMessages.size() == 0) {
											initChatUI();
											shouldBeBottom = true;
										}
										
										handleChatList(
												response.body(), shouldBeBottom);
									} else {

										showAlertDialog(
												null,
												getString(R.string.service_error),
												0,
												getString(R.string.button_ok),
												null, true, null);
									}
								}
							} catch (Exception e) {
								internalLoader.setVisibility(View.GONE);
								showAlertDialog(
										null,
										getString(R.string.service_error),
										0,
										getString(R.string.button_ok), null,
										true, null);
							}

						}

						@Override
						public void onFailure(Call<ChatHistoryResponse> call,
								Throwable t) {
							areItemsLoading = false;
							
							internalLoader.setVisibility(View.GONE);

							showAlertDialog(null,
									getString(R.string.service_error), 0,
									getString(R.string.button_ok), null, true,
									null);
						}
					});
		}
	}

	/**
	 * The layout listener covers the list getting shorter, as when the keyboard or emoji panel
	 * opens. If one of the five newest rows is in view, the list scrolls back to the newest after
	 * 200 ms.
	 */
	private void addListenersToRecyclerView() {
		mMessagesView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (bottom < oldBottom
						&& mLayoutManager.findFirstVisibleItemPosition() < 5) {
					mMessagesView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToBottom();
						}
					}, 200);
				}
			}
		});

		mMessagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);


				// In the reversed layout a negative dy moves toward older messages. A page is
				// asked for only when the last adapter position, the oldest message, is visible
				// and no load is running. For example, with 20 items, a last visible position of
				// 19 and an offset of 0, the offset becomes 20 and getPaginatedChat runs.
				if (dy < 0) {

					visibleItemCount = recyclerView.getChildCount();

					totalItemCount = mLayoutManager.getItemCount();
					lastVisibleItem = mLayoutManager
							.findLastVisibleItemPosition();

					if (!areItemsLoading
							&& (lastVisibleItem == totalItemCount - 1)) {
						areItemsLoading = true;

						// load messages
						if (totalItemCount != 0
								&& totalItemCount > MESSAGE_PAGE_OFFSET) {
							MESSAGE_PAGE_OFFSET = totalItemCount;

							getPaginatedChat();
						}
					}
				}
			}
		});
	}

	/**
	 * Stores the message counts and appends the page's messages after the older end of the list in
	 * the order received. In a blind-date chat it then refreshes the blurred avatar. On the first
	 * page the list stays invisible until it has been scrolled to the newest message, so the jump
	 * is not seen.
	 */
	private void handleChatList(ChatHistoryResponse chat_list_response, boolean shouldBeBottom) {

		try {
			internalLoader.setVisibility(View.GONE);

			// Hide the list on the first load until it is scrolled to the bottom
			if (shouldBeBottom) {
				mMessagesView.setVisibility(View.INVISIBLE);
			}


			try {
				// The summary counts are from the view of its user_id, so they are swapped when
				// that id is the partner's. For example, if the summary belongs to the partner
				// with toCount 7 and fromCount 3, this user's toCount becomes 3 and fromCount 7.
				if (chat_list_response
						.getSummary()
						.getUser_id()
						.equalsIgnoreCase(
								BDConstants.sharedPrefUtils.getString(
										BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {

					toCount = chat_list_response.getSummary().getToCount();
					fromCount = chat_list_response.getSummary().getFromCount();
				} else {
					toCount = chat_list_response.getSummary().getFromCount();
					fromCount = chat_list_response.getSummary().getToCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ArrayList<Message> message_list = chat_list_response.getMessages();

			Message message;

			if (message_list.size() > 0) {
				for (int i = 0; i < message_list.size(); i++) {

					message = message_list.get(i);
					if (mMessages.size() != 0) {
						mMessages.add(mMessages.size(), message);
					} else {
						mMessages.add(0, message);
					}
				}
				if (isBlindMatch && mMessages.size() > 0) {
					updateBlurImage();
				}
				mAdapter.notifyItemInserted(0);
				mAdapter.notifyDataSetChanged();

				if (shouldBeBottom) {
					mMessagesView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToBottom();
							mMessagesView.setVisibility(View.VISIBLE);
						}
					}, 200);
				}
				updateBlurImage();
			} else {
				if (isBlindMatch) {
					try {
						updateBlurImage();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// An empty page still makes the list visible, because a first page may have hidden
				// it.
				mMessagesView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the smaller of the two counts so both users must keep writing for the photo to clear.
	 * The progress ring is capped at 30, and reaching 30 brings up the blind-date prompt. The blur
	 * is 25 - count/2 in integer division: count 0 gives 25, count 11 gives 20, and count 30 gives
	 * 10.
	 */
	private void updateBlurImage() {
		
		int count = toCount;

		if (fromCount < toCount)
			count = fromCount;

		if (count >= 30)
			updateGoOnBdView();

		if (count > 30)
			count = 30;
		bd_progress.setProgress(count);

		final float blurLevel = 25 - (count / 2);
		try {

			if (mPic.length() > 0) {

				ImageLoader.getInstance().displayImage(
						BDConstants.MEDIA_URL + "usr-img/tiny/"
								+ mPic, img_bd_user,
						Utils.getCircularUserImageOptions(mGender),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

								// While the real photo loads, the placeholder is drawn at the same
								// blur level, so the avatar never shows unblurred.
								try {
									Bitmap bd_temp = BitmapFactory
											.decodeResource(
													getResources(),
													R.drawable.img_bd_chat_temp);

									if (bd_temp != null) {
										new RoundedBitmapDisplayer(10000)
												.display(Utils
														.getBDChatBlurImage(
																Utils.cropBitmapCenter(bd_temp),
																blurLevel),
																new ImageViewAware(
																		(ImageView) view),
																		null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								try {
									Bitmap bd_temp = BitmapFactory
											.decodeResource(
													getResources(),
													R.drawable.img_bd_chat_temp);

									if (bd_temp != null) {
										new RoundedBitmapDisplayer(10000)
												.display(Utils
														.getBDChatBlurImage(
																Utils.cropBitmapCenter(bd_temp),
																blurLevel),
																new ImageViewAware(
																		(ImageView) view),
																		null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {

									try {
										new RoundedBitmapDisplayer(10000)
												.display(Utils
														.getBDChatBlurImage(
																Utils.cropBitmapCenter(loadedImage),
																blurLevel),
																new ImageViewAware(
																		(ImageView) view),
																		null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			} else {
				try {
					Bitmap bd_temp = BitmapFactory.decodeResource(
							getResources(), R.drawable.img_bd_chat_temp);

					if (bd_temp != null) {
						new RoundedBitmapDisplayer(10000).display(
								Utils.getBDChatBlurImage(
										Utils.cropBitmapCenter(bd_temp),
										blurLevel), new ImageViewAware(
										img_bd_user), null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the overlay view up on each call. The yes and no handlers are attached only when it
	 * changes from hidden to shown, and either one sends that answer through sendBDResponse.
	 */
	private void showGoOnBdDialog() {

		goOnBdDialog = findViewById(R.id.layout_go_on_bd_dialog);
		if (goOnBdDialog != null && goOnBdDialog.getVisibility() != View.VISIBLE) {
			goOnBdDialog.setVisibility(View.VISIBLE);

			goOnBdDialog.findViewById(R.id.text_yes).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							sendBDResponse(true);
						}
					});

			goOnBdDialog.findViewById(R.id.text_no).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							sendBDResponse(false);
						}
					});

		}
	}

	/**
	 * Starts the ripple animation only when the wait overlay goes from hidden to shown.
	 */
	private void showGoOnBdWaitDialog() {

		goOnBdWaitDialog = findViewById(R.id.layout_go_on_bd_wait_dialog);
		if (goOnBdWaitDialog != null
				&& goOnBdWaitDialog.getVisibility() != View.VISIBLE) {
			goOnBdWaitDialog.setVisibility(View.VISIBLE);

			((RippleAnimation) goOnBdWaitDialog.findViewById(R.id.ripple))
					.startRippleAnimation();
		}
	}

	private void hideGoOnBdWaitDialog() {

		goOnBdWaitDialog = findViewById(R.id.layout_go_on_bd_wait_dialog);
		if (goOnBdWaitDialog != null
				&& goOnBdWaitDialog.getVisibility() == View.VISIBLE) {
			goOnBdWaitDialog.setVisibility(View.GONE);
		}
	}

	private void hideGoOnBdDialog() {

		goOnBdDialog = findViewById(R.id.layout_go_on_bd_dialog);
		if (goOnBdDialog != null && goOnBdDialog.getVisibility() == View.VISIBLE) {
			goOnBdDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only in a blind-date chat once the smaller count reaches 30. It asks when this user has
	 * not answered, shows a wait dialog when only this user has answered, and when both have
	 * answered hides both overlays. At exactly 30 it then shows one text if both answered "true"
	 * and another text otherwise; above 30 the text is hidden.
	 */
	private void updateGoOnBdView() {

		try {
			if (isBlindMatch) {

				int count = toCount;

				if (fromCount < toCount)
					count = fromCount;

				if (interested_BD_me != null
						&& interested_BD_me.length() == 0)
					interested_BD_me = null;
				if (interested_BD_user != null
						&& interested_BD_user.length() == 0)
					interested_BD_user = null;

				if (count >= 30) {

					// nobody has answered yet: ask
					if (interested_BD_me == null && interested_BD_user == null) {
						hideGoOnBdWaitDialog();
						showGoOnBdDialog();

						// remove keyboard (if open)
						Utils.hideKeyboard(this, mInputMessageView);
					}

					// only the other user has answered: ask
					else if (interested_BD_me == null
							&& interested_BD_user != null
							&& interested_BD_user.length() != 0) {

						hideGoOnBdWaitDialog();
						showGoOnBdDialog();

						// remove keyboard (if open)
						Utils.hideKeyboard(this, mInputMessageView);
					}

					// only I have answered: show wait dialog
					else if (interested_BD_me != null
							&& interested_BD_me.length() != 0
							&& interested_BD_user == null) {
						hideGoOnBdDialog();
						showGoOnBdWaitDialog();

						// remove keyboard (if open)
						Utils.hideKeyboard(this, mInputMessageView);
					}

					// both have answered
					else {

						// For example, a count of 30 with answers "true" and "false" shows
						// chat_go_on_bd_5, while a count of 31 hides the text.
						if (count == 30) {
							if (interested_BD_me.equalsIgnoreCase("true")
									&& interested_BD_user
											.equalsIgnoreCase("true")) {

								text_blinddate_itermediate_dialog
										.setText(getString(R.string.chat_go_on_bd_4));
								text_blinddate_itermediate_dialog
										.setVisibility(View.VISIBLE);
							} else {
								text_blinddate_itermediate_dialog
										.setText(getString(R.string.chat_go_on_bd_5));
								text_blinddate_itermediate_dialog
										.setVisibility(View.VISIBLE);
							}
						} else {
							text_blinddate_itermediate_dialog
									.setVisibility(View.GONE);
						}
						hideGoOnBdDialog();
						hideGoOnBdWaitDialog();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The hours dialog shows only while this screen is visible. The normal-toolbar avatar is then
	 * reloaded with the same unblurred circular treatment that handleHeader uses.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BDHoursEvent bd_hours_event) {

		if (getActivityVisibility()) {
			Utils.showBDHourDialog(this, bd_hours_event);
		}
		try {
			ImageLoader.getInstance().displayImage(
					BDConstants.MEDIA_URL + "usr-img/tiny/"
							+ mPic, img_user,
					Utils.getCircularUserImageOptions(mGender),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							try {
								img_user_loader.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							try {
								img_user_loader.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							if (loadedImage != null) {

								try {
									new RoundedBitmapDisplayer(10000)
											.display(Utils.getBlurImage(Utils
													.cropBitmapCenter(loadedImage),
													false), new ImageViewAware(
													(ImageView) view), null);
									img_user_loader.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							try {
								img_user_loader.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Reacts only when the blocked user is this chat's partner.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BlockUserEvent event) {

		if (event.getBlockedUserId().equalsIgnoreCase(mUserId)) {

			showDialog();
		}
	}

	/**
	 * Both the OK button and cancelling the dialog close the chat, so the screen cannot stay open
	 * on a partner who has left.
	 */
	public void showDialog() {

		CustomAlertDialogButtonsCallbackListener customAlertDialogButtonsCallbackListener = new CustomAlertDialogButtonsCallbackListener() {

			@Override
			public void onPositiveButtonClick(AppCompatDialog dialog) {
				finish();

			}

			@Override
			public void onNegativeButtonClick(AppCompatDialog dialog) {

			}
		};

		AppCompatDialog dialog = showAlertDialog(null,
				getString(R.string.chat_activity_user_has_left_the_chat), 0,
				getString(R.string.button_ok), null, true,
				customAlertDialogButtonsCallbackListener);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Only answers sent by this chat's partner are stored, in their string form, and the prompt
	 * state is refreshed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BDInterestEvent event) {

		if (event.getFrom().equals(mUserId)) {
			interested_BD_user = event.getValue() + "";
			updateGoOnBdView();
		}
	}

	/**
	 * Sent messages are added whatever their "bc" flag. Each added message bumps toCount when this
	 * user sent it and fromCount otherwise, and in a blind-date chat the blurred avatar is
	 * redrawn.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ChatEvent chatEvent) {

		switch (chatEvent.getEventType()) {

		case ChatEvent.EVENT_MESSAGE_SENT:

			addMessage((Message) chatEvent.getMessage());

			if (chatEvent
					.getMessage()
					.getFrom()
					.equalsIgnoreCase(
							BDConstants.sharedPrefUtils.getString(
									BDConstants.SHARED_PREF_KEY_MY_ID, "")))
				toCount++;
			else
				fromCount++;

			if (isBlindMatch)
				updateBlurImage();

			break;

		// Unlike a sent message, a received one is filtered so blind-date and normal chat messages for
		// the same user do not mix.
		case ChatEvent.EVENT_MESSAGE_RECEIVED:

			// only messages of this chat type
			if (((Message)chatEvent.getMessage()).isBc() == isBlindMatch) {

				addMessage((Message) chatEvent.getMessage());

				if (chatEvent
						.getMessage()
						.getFrom()
						.equalsIgnoreCase(
								BDConstants.sharedPrefUtils.getString(
										BDConstants.SHARED_PREF_KEY_MY_ID, "")))
					toCount++;
				else
					fromCount++;

				if (isBlindMatch)
					updateBlurImage();
			}
			break;

		// The typing indicator is shown or hidden only for events whose chat type matches this
		// screen.
		case ChatEvent.EVENT_ADD_TYPING:

			// other user started typing
			if (((Message)chatEvent.getMessage()).isBc() == isBlindMatch) {

				addTyping();
			}
			break;

		case ChatEvent.EVENT_REMOVE_TYPING:

			// other user stopped typing
			if (((Message)chatEvent.getMessage()).isBc() == isBlindMatch) {

				removeTyping();
			}
			break;

		// Fired while this screen is open, so messages that arrived here are marked read again.
		case ChatEvent.EVENT_CLEAR_UNREAD:
			clearUnreadCount();
			break;

		// The online and offline updates both refresh the header status, but only for this chat's user.
		case ChatEvent.EVENT_UPDATE_ONLINE_STATUS:
			if (mUserId != null
					&& mUserId
							.equalsIgnoreCase(chatEvent.getmUserId())) {
				updateOnlineStatus();
			}
			break;

		case ChatEvent.EVENT_UPDATE_OFFLINE_STATUS:
			if (mUserId != null
					&& mUserId
							.equalsIgnoreCase(chatEvent.getmUserId())) {
				updateOnlineStatus();
			}
			break;
		}
	}
}
