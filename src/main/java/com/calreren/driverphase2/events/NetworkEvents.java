/*
 * Declares one event class for each outcome of the app's server, Google and location calls, and
 * keeps one ready-made instance of each class in a public static final field. Each class fixes the
 * payload type of its event through the type argument it passes to Event, and that argument ranges
 * from Void and boxed numbers to response types nested in the network classes. All fields are
 * static, so they are created together, in declaration order, when NetworkEvents is first
 * initialized, for example by the first read of any one of them. Every caller that names a field
 * gets the same object, so any state an Event instance keeps is shared by all users of that field.
 */
package com.calreren.driverphase2.events;

import android.location.Location;

import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.AttachmentSingleResponse;
import com.calreren.driverphase2.models.CloseoutDetailResponse;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.ExtraStop;
import com.calreren.driverphase2.models.FlightStatus;
import com.calreren.driverphase2.models.GoogleAutocompleteAddress;
import com.calreren.driverphase2.models.GooglePlacesAddress;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.models.LocationManagerConfig;
import com.calreren.driverphase2.models.RNTripDetails;
import com.calreren.driverphase2.models.RideNowTripStatus;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.TripTermsResponse;
import com.calreren.driverphase2.models.TripsResponse;
import com.calreren.driverphase2.network.AcceptTrip;
import com.calreren.driverphase2.network.AcknowledgeThread;
import com.calreren.driverphase2.network.ArchiveThread;
import com.calreren.driverphase2.network.CheckPaymentAvailability;
import com.calreren.driverphase2.network.GetCars;
import com.calreren.driverphase2.network.GetDirectTripDetails;
import com.calreren.driverphase2.network.GetMessageThreads;
import com.calreren.driverphase2.network.GetMessages;
import com.calreren.driverphase2.network.GetProcessingDetails;
import com.calreren.driverphase2.network.GetTripTransition;
import com.calreren.driverphase2.network.GetWaitTime;
import com.calreren.driverphase2.network.RejectTrip;
import com.calreren.driverphase2.network.SelectCar;
import com.calreren.driverphase2.network.StartWaitTime;
import com.calreren.driverphase2.network.StopWaitTime;
import com.calreren.driverphase2.network.SubmitPayment;
import com.calreren.driverphase2.network.UpdateTripState;
import com.calreren.driverphase2.network.UploadFile;
import com.calreren.driverphase2.network.nonapi.GetGoogleDirections;

import java.util.ArrayList;
import java.util.List;

/**
 * NetworkEvents declares no constructor, so Java gives it an implicit public one, but every member
 * is static and an instance holds nothing.
 */
public class NetworkEvents {

    /**
     * Both this field and apiFailure carry a String, so the payload type cannot tell them apart
     * and a handler must go by the class or the instance it receives.
     */
    public static final NetworkFailure networkFailure=new NetworkFailure();

    public static final ApiFailure apiFailure=new ApiFailure();

    /**
     * Both token-check outcomes are typed Void, so the only payload either can hold is null and
     * the result lies only in which of the two events is used.
     */
    public static final TokenCheckSuccess tokenCheckSuccess=new TokenCheckSuccess();

    public static final TokenCheckFailure tokenCheckFailure=new TokenCheckFailure();

    /**
     * A successful login is the first event here whose payload is a model object, a Driver, and
     * not a message or a flag.
     */
    public static final LoginSuccess loginSuccess=new LoginSuccess();

    public static final LoginFailure loginFailure=new LoginFailure();

    /**
     * A failed re-login has its own class, separate from loginFailure, even though both carry a
     * String, so handlers of one do not receive the other by type.
     */
    public static final ReloginFailure reloginFailure=new ReloginFailure();

    public static final LogoutSuccess logoutSuccess=new LogoutSuccess();

    /**
     * Unlike loginFailure, this login outcome carries Void and so no message text.
     */
    public static final AppOutdatedLoginFailure appOutdatedLoginFailure=new AppOutdatedLoginFailure();

    /**
     * The success payload is a type nested inside the network class GetCars, so this package
     * depends on the network package, and any change to that response type changes what handlers
     * of this event receive.
     */
    public static final GetCarsSuccess getCarsSuccess=new GetCarsSuccess();

    public static final GetCarsFailure getCarsFailure=new GetCarsFailure();

    /**
     * Only a success event is declared for the assignment check, and its payload is a
     * RideNowTripStatus.
     */
    public static final CheckAssignSuccess checkAssignSuccess=new CheckAssignSuccess();

    public static final SearchTripsSuccess searchTripsSuccess=new SearchTripsSuccess();

    public static final SearchTripFailure searchTripFailure=new SearchTripFailure();

    public static final GetTripDetailsSuccess getTripDetailsSuccess=new GetTripDetailsSuccess();

    /**
     * The flight status payload is typed ArrayList and not List, so the value attached must be an
     * ArrayList or a subclass of it, where a plain List would not type-check.
     */
    public static final GetFlightStatusSuccess getFlightStatusSuccess=new GetFlightStatusSuccess();

    public static final GetTripTransitionsSuccess getTripTransitionsSuccess=new GetTripTransitionsSuccess();

    /**
     * The success and failure class names differ in capitalization, GetCloseOutDetailsSuccess
     * against GetCloseoutDetailsFailure, so a search for one spelling will miss the other.
     */
    public static final GetCloseOutDetailsSuccess getCloseOutDetailsSuccess=new GetCloseOutDetailsSuccess();

    /**
     * The close-out failure is typed Void, so no message travels with it, unlike most failures in
     * this class, which carry a String.
     */
    public static final GetCloseoutDetailsFailure getCloseoutDetailsFailure=new GetCloseoutDetailsFailure();

    /**
     * The extra-stop list arrives as an ArrayList of ExtraStop, while adding or removing stops
     * succeeds with Void and fails with a String.
     */
    public static final GetExtraStopsSuccess getExtraStopsSuccess=new GetExtraStopsSuccess();

    public static final AddExtraStopsSuccess addExtraStopsSuccess=new AddExtraStopsSuccess();

    public static final AddExtraStopsFailure addExtraStopsFailure=new AddExtraStopsFailure();

    /**
     * Reading the wait time uses String failures, while starting and stopping it further down use
     * typed FailureResponse payloads from StartWaitTime and StopWaitTime.
     */
    public static final GetWaitTimeSuccess getWaitTimeSuccess=new GetWaitTimeSuccess();

    public static final GetWaitTimeFailure getWaitTimeFailure=new GetWaitTimeFailure();

    public static final GetTripTermsSuccess getTripTermsSuccess=new GetTripTermsSuccess();

    public static final GetTripTermsFailure getTripTermsFailure=new GetTripTermsFailure();

    /**
     * Only a success event exists for the payment availability check, carrying
     * CheckPaymentAvailability.SuccessResponse.
     */
    public static final CheckPaymentAvailabilitySuccess checkPaymentAvailabilitySuccess=new CheckPaymentAvailabilitySuccess();

    public static final GetProcessingDetailsSuccess getProcessingDetailsSuccess=new GetProcessingDetailsSuccess();

    public static final GetProcessingDetailsFailure getProcessingDetailsFailure=new GetProcessingDetailsFailure();

    public static final GetAttachmentsSuccess getAttachmentsSuccess=new GetAttachmentsSuccess();

    public static final GetAttachmentFailure getAttachmentFailure=new GetAttachmentFailure();

    /**
     * The default greeting sign and the plain greeting sign events both carry a
     * GreetingSignObject, but they are separate classes, so a handler typed for one does not match
     * the other.
     */
    public static final GetDefaultGreetingSignSuccess getDefaultGreetingSignSuccess=new GetDefaultGreetingSignSuccess();

    public static final GreetingSignSuccess greetingSignSuccess=new GreetingSignSuccess();

    public static final GetMessageThreadsSuccess getMessageThreadsSuccess=new GetMessageThreadsSuccess();

    public static final GetMessageThreadFailure getMessageThreadFailure=new GetMessageThreadFailure();

    public static final GetMessagesSuccess getMessagesSuccess=new GetMessagesSuccess();

    public static final GetMessagesFailure getMessagesFailure=new GetMessagesFailure();

    /**
     * The field and class names end in "Succes" as written, and any code that refers to them must
     * use that exact spelling.
     */
    public static final GetDirectTripDetailsSucces getDirectTripDetailsSucces=new GetDirectTripDetailsSucces();

    /**
     * The direct-trip failure carries GetDirectTripDetails.FailureResponse, not a String, so
     * handlers read its fields from that response type.
     */
    public static final GetDirectTripDetailsFailure getDirectTripDetailsFailure=new GetDirectTripDetailsFailure();

    public static final SelectCarSuccess selectCarSuccess=new SelectCarSuccess();

    public static final SelectCarFailure selectCarFailure=new SelectCarFailure();

    /**
     * Accepting and rejecting a trip both succeed with a TripSummary, but each fails with the
     * FailureResponse nested in its own network class, AcceptTrip or RejectTrip.
     */
    public static final AcceptTripSuccess acceptTripSuccess=new AcceptTripSuccess();

    public static final AcceptTripFailure acceptTripFailure=new AcceptTripFailure();

    public static final RejectTripSuccess rejectTripSuccess=new RejectTripSuccess();

    public static final RejectTripFailure rejectTripFailure=new RejectTripFailure();

    /**
     * The start-wait-time event pair takes both of its payload types, success and failure, from
     * the StartWaitTime network class.
     */
    public static final StartWaitTimeSuccess startWaitTimeSuccess=new StartWaitTimeSuccess();

    public static final StartWaitTimeFailure startWaitTimeFailure=new StartWaitTimeFailure();

    public static final StopWaitTimeSuccess stopWaitTimeSuccess=new StopWaitTimeSuccess();

    public static final StopWaitTimeFailure stopWaitTimeFailure=new StopWaitTimeFailure();

    /**
     * Removing an attachment succeeds with a boxed Long, which, being a reference type, may also
     * be null.
     */
    public static final RemoveAttachmentSuccess removeAttachmentSuccess=new RemoveAttachmentSuccess();

    /**
     * Both trip-update outcomes are typed Void, so, as with the token check, only the choice of
     * event tells success from failure.
     */
    public static final UpdateTripSuccess updateTripSuccess=new UpdateTripSuccess();

    public static final UpdateTripFailure updateTripFailure=new UpdateTripFailure();

    /**
     * Archive and acknowledge each have only a success event, and their payload types are named
     * differently: ArchiveThread.SuccessResponse against AcknowledgeThread.ResponseSuccess.
     */
    public static final ArchiveMessageThreadSuccess archiveMessageThreadSuccess=new ArchiveMessageThreadSuccess();

    public static final AcknowledgeMessageThreadSuccess acknowledgeMessageThreadSuccess=new AcknowledgeMessageThreadSuccess();

    public static final RemoveExtraStopsSuccess removeExtraStopsSuccess=new RemoveExtraStopsSuccess();

    public static final RemoveExtraStopsFailure removeExtraStopsFailure=new RemoveExtraStopsFailure();

    /**
     * Accepting and rejecting a direct offer each succeed with Void, and no failure event for
     * either is declared here.
     */
    public static final AcceptDirectOfferSuccess acceptDirectOfferSuccess=new AcceptDirectOfferSuccess();

    public static final RejectDirectOfferSuccess rejectDirectOfferSuccess=new RejectDirectOfferSuccess();

    /**
     * A finished upload carries an AttachmentSingleResponse, and a failed one carries
     * UploadFile.FailureResponse.
     */
    public static final UploadFileSuccess uploadFileSuccess=new UploadFileSuccess();

    public static final UploadFileFailure uploadFileFailure=new UploadFileFailure();

    /**
     * The driver note event is typed Void, so it carries no note content of its own.
     */
    public static final GetDriverNoteSuccess getDriverNoteSuccess=new GetDriverNoteSuccess();

    /**
     * Trip-state updates use typed responses for both outcomes, unlike updateTripSuccess and
     * updateTripFailure above, which carry Void.
     */
    public static final UpdateTripStateSuccess updateTripStateSuccess=new UpdateTripStateSuccess();

    public static final UpdateTripStateFailure updateTripStateFailure=new UpdateTripStateFailure();

    /**
     * Address suggestions are typed as a List, so any List implementation may be attached here,
     * unlike the ArrayList payloads above.
     */
    public static final GoogleAddressSuccess googleAddressSuccess=new GoogleAddressSuccess();

    public static final GooglePlaceDetailsSuccess googlePlaceDetailsSuccess=new GooglePlaceDetailsSuccess();

    /**
     * Directions succeed with the response type from the nonapi GetGoogleDirections class, and
     * their failure carries Void.
     */
    public static final GoogleDirectionsSuccess googleDirectionsSuccess=new GoogleDirectionsSuccess();

    public static final GoogleDirectionsFailure googleDirectionsFailure=new GoogleDirectionsFailure();

    /**
     * Going on duty succeeds with a boxed Boolean and fails with a String, and going off duty uses
     * the same pair of payload types.
     */
    public static final PutOnDutySuccess putOnDutySuccess=new PutOnDutySuccess();

    public static final PutOnDutyFailure putOnDutyFailure=new PutOnDutyFailure();

    public static final PutOffDutySuccess putOffDutySuccess=new PutOffDutySuccess();

    public static final PutOffDutyFailure putOffDutyFailure=new PutOffDutyFailure();

    /**
     * The payment failure carries a Double and not a String message, so a handler of this event
     * receives a number.
     */
    public static final SubmitPaymentSuccess submitPaymentSuccess=new SubmitPaymentSuccess();

    public static final SubmitPaymentFailure submitPaymentFailure=new SubmitPaymentFailure();

    /**
     * A sent message succeeds with a boxed Long, while its failure carries a String.
     */
    public static final SendMessageSuccess sendMessageSuccess=new SendMessageSuccess();

    public static final SendMessageFailure sendMessageFailure=new SendMessageFailure();

    /**
     * A successful location send carries an android.location.Location, which ties this event class
     * to the Android framework types.
     */
    public static final SendLocationSuccess sendLocationSuccess=new SendLocationSuccess();

    /**
     * The last field is neither a success nor a failure but an update carrying a
     * LocationManagerConfig.
     */
    public static final LocationManagerConfigUpdate locationManagerConfigUpdate=new LocationManagerConfigUpdate();

    /**
     * Each nested class extends Event<T>, and T is the payload type that event is declared with.
     * The constructors are package-private, so code outside com.calreren.driverphase2.events cannot
     * create new instances and must use the fields above. The classes are static nested classes,
     * so creating one needs no NetworkEvents instance.
     */
    public static class NetworkFailure extends Event<String>{ NetworkFailure(){} }

    public static class ApiFailure extends Event<String>{ ApiFailure(){} }

    public static class TokenCheckSuccess extends Event<Void>{ TokenCheckSuccess(){} }

    public static class TokenCheckFailure extends Event<Void>{ TokenCheckFailure(){} }

    public static class LoginSuccess extends Event<Driver>{ LoginSuccess(){} }

    public static class LoginFailure extends Event<String>{ LoginFailure(){} }

    public static class ReloginFailure extends Event<String>{ ReloginFailure(){} }

    public static class LogoutSuccess extends Event<Void>{ LogoutSuccess(){} }

    public static class AppOutdatedLoginFailure extends Event<Void>{ AppOutdatedLoginFailure(){} }

    public static class GetCarsSuccess extends Event<GetCars.SuccessResponse>{ GetCarsSuccess(){} }

    public static class GetCarsFailure extends Event<String>{ GetCarsFailure(){} }

    public static class CheckAssignSuccess extends Event<RideNowTripStatus>{ CheckAssignSuccess(){} }

    public static class SearchTripsSuccess extends Event<TripsResponse>{ SearchTripsSuccess(){} }

    public static class SearchTripFailure extends Event<String>{ SearchTripFailure(){} }

    public static class GetTripDetailsSuccess extends Event<TripDetails>{ GetTripDetailsSuccess(){} }

    /**
     * ArrayList<FlightStatus> is the full generic type argument given to Event, so producers and
     * handlers see this exact parameterized type.
     */
    public static class GetFlightStatusSuccess extends Event<ArrayList<FlightStatus>>{ GetFlightStatusSuccess(){} }

    public static class GetTripTransitionsSuccess extends Event<GetTripTransition.Response>{ GetTripTransitionsSuccess(){} }

    public static class GetCloseOutDetailsSuccess extends Event<CloseoutDetailResponse>{ GetCloseOutDetailsSuccess(){} }

    /**
     * Extending Event<Void> makes null the only value this payload can hold.
     */
    public static class GetCloseoutDetailsFailure extends Event<Void>{ GetCloseoutDetailsFailure(){} }

    public static class GetExtraStopsSuccess extends Event<ArrayList<ExtraStop>>{ GetExtraStopsSuccess(){} }

    public static class AddExtraStopsSuccess extends Event<Void>{ AddExtraStopsSuccess(){} }

    public static class AddExtraStopsFailure extends Event<String>{ AddExtraStopsFailure(){} }

    public static class GetWaitTimeSuccess extends Event<GetWaitTime.SuccessResponse>{ GetWaitTimeSuccess(){} }

    public static class GetWaitTimeFailure extends Event<String>{ GetWaitTimeFailure(){} }

    public static class GetTripTermsSuccess extends Event<TripTermsResponse>{ GetTripTermsSuccess(){} }

    public static class GetTripTermsFailure extends Event<String>{ GetTripTermsFailure(){} }

    public static class CheckPaymentAvailabilitySuccess extends Event<CheckPaymentAvailability.SuccessResponse>{ CheckPaymentAvailabilitySuccess(){} }

    public static class GetProcessingDetailsSuccess extends Event<GetProcessingDetails.SuccessResponse>{ GetProcessingDetailsSuccess(){} }

    public static class GetProcessingDetailsFailure extends Event<String>{ GetProcessingDetailsFailure(){} }

    public static class GetAttachmentsSuccess extends Event<ArrayList<Attachment>>{ GetAttachmentsSuccess(){} }

    public static class GetAttachmentFailure extends Event<String>{ GetAttachmentFailure(){} }

    public static class GetDefaultGreetingSignSuccess extends Event<GreetingSignObject>{ GetDefaultGreetingSignSuccess(){} }

    public static class GreetingSignSuccess extends Event<GreetingSignObject>{ GreetingSignSuccess(){} }

    public static class GetMessageThreadsSuccess extends Event<GetMessageThreads.SuccessResponse>{ GetMessageThreadsSuccess(){} }

    public static class GetMessageThreadFailure extends Event<String>{ GetMessageThreadFailure(){} }

    public static class GetMessagesSuccess extends Event<GetMessages.SuccessResponse>{ GetMessagesSuccess(){} }

    public static class GetMessagesFailure extends Event<String>{ GetMessagesFailure(){} }

    public static class GetDirectTripDetailsSucces extends Event<RNTripDetails>{ GetDirectTripDetailsSucces(){} }

    /**
     * The failure type is a class nested in GetDirectTripDetails, so renaming or moving that class
     * breaks this declaration.
     */
    public static class GetDirectTripDetailsFailure extends Event<GetDirectTripDetails.FailureResponse>{ GetDirectTripDetailsFailure(){} }

    public static class SelectCarSuccess extends Event<SelectCar.SuccessResponse>{ SelectCarSuccess(){} }

    public static class SelectCarFailure extends Event<String>{ SelectCarFailure(){} }

    public static class AcceptTripSuccess extends Event<TripSummary>{ AcceptTripSuccess(){} }

    public static class AcceptTripFailure extends Event<AcceptTrip.FailureResponse>{ AcceptTripFailure(){} }

    public static class RejectTripSuccess extends Event<TripSummary>{ RejectTripSuccess(){} }

    public static class RejectTripFailure extends Event<RejectTrip.FailureResponse>{ RejectTripFailure(){} }

    public static class StartWaitTimeSuccess extends Event<StartWaitTime.SuccessResponse>{ StartWaitTimeSuccess(){} }

    public static class StartWaitTimeFailure extends Event<StartWaitTime.FailureResponse>{ StartWaitTimeFailure(){} }

    public static class StopWaitTimeSuccess extends Event<StopWaitTime.SuccessResponse>{ StopWaitTimeSuccess(){} }

    public static class StopWaitTimeFailure extends Event<StopWaitTime.FailureResponse>{ StopWaitTimeFailure(){} }

    /**
     * Long is a boxed type, so a null payload is possible here, unlike with a primitive long.
     */
    public static class RemoveAttachmentSuccess extends Event<Long>{ RemoveAttachmentSuccess(){} }

    public static class UpdateTripSuccess extends Event<Void>{ UpdateTripSuccess(){} }

    public static class UpdateTripFailure extends Event<Void>{ UpdateTripFailure(){} }

    public static class ArchiveMessageThreadSuccess extends Event<ArchiveThread.SuccessResponse>{ ArchiveMessageThreadSuccess(){} }

    public static class AcknowledgeMessageThreadSuccess extends Event<AcknowledgeThread.ResponseSuccess>{ AcknowledgeMessageThreadSuccess(){} }

    public static class RemoveExtraStopsSuccess extends Event<Void>{ RemoveExtraStopsSuccess(){} }

    public static class RemoveExtraStopsFailure extends Event<String>{ RemoveExtraStopsFailure(){} }

    public static class AcceptDirectOfferSuccess extends Event<Void>{ AcceptDirectOfferSuccess(){} }

    public static class RejectDirectOfferSuccess extends Event<Void>{ RejectDirectOfferSuccess(){} }

    public static class UploadFileSuccess extends Event<AttachmentSingleResponse>{ UploadFileSuccess(){} }

    public static class UploadFileFailure extends Event<UploadFile.FailureResponse>{ UploadFileFailure(){} }

    public static class GetDriverNoteSuccess extends Event<Void>{ GetDriverNoteSuccess(){} }

    public static class UpdateTripStateSuccess extends Event<UpdateTripState.SuccessResponse>{ UpdateTripStateSuccess(){} }

    public static class UpdateTripStateFailure extends Event<UpdateTripState.FailureResponse>{ UpdateTripStateFailure(){} }

    /**
     * The List type argument is java.util.List, imported at the top of the file along with
     * ArrayList.
     */
    public static class GoogleAddressSuccess extends Event<List<GoogleAutocompleteAddress>>{ GoogleAddressSuccess(){} }

    public static class GooglePlaceDetailsSuccess extends Event<GooglePlacesAddress>{ GooglePlaceDetailsSuccess(){} }

    public static class GoogleDirectionsSuccess extends Event<GetGoogleDirections.SuccessResponse>{ GoogleDirectionsSuccess(){} }

    /**
     * Typed Void, like the other payload-free failures in this class.
     */
    public static class GoogleDirectionsFailure extends Event<Void>{ GoogleDirectionsFailure(){} }

    public static class PutOnDutySuccess extends Event<Boolean>{ PutOnDutySuccess(){} }

    public static class PutOnDutyFailure extends Event<String>{ PutOnDutyFailure(){} }

    public static class PutOffDutySuccess extends Event<Boolean>{ PutOffDutySuccess(){} }

    public static class PutOffDutyFailure extends Event<String>{ PutOffDutyFailure(){} }

    public static class SubmitPaymentSuccess extends Event<SubmitPayment.SuccessResponse>{ SubmitPaymentSuccess(){} }

    /**
     * Double is the boxed type, so null is a legal payload value here.
     */
    public static class SubmitPaymentFailure extends Event<Double>{ SubmitPaymentFailure(){} }

    public static class SendMessageSuccess extends Event<Long>{ SendMessageSuccess(){} }

    public static class SendMessageFailure extends Event<String>{ SendMessageFailure(){} }

    public static class SendLocationSuccess extends Event<Location>{ SendLocationSuccess(){} }

    /**
     * Like every class in this file, its constructor is package-private, so code outside the
     * events package must use locationManagerConfigUpdate and cannot create its own instance.
     */
    public static class LocationManagerConfigUpdate extends Event<LocationManagerConfig>{ LocationManagerConfigUpdate(){} }
}
