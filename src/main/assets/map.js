// Shared by the three map pages. With no network there are no map tiles: the places stand in a
// list, and the app reaches the page through the functions below, the page the app through the
// andromomap bridge.
var activeInfoWindow = null;

// Fills the page: its title, the My location button and marker, and the list of places.
function showPlaces(places) {
    document.body.innerHTML = '<h1></h1>'
        + '<button onclick="andromomap.refreshCurrentLocation()">My location</button>'
        + '<p id="myLocation" hidden>You are at <span id="myPosition"></span> '
        + '<button onclick="hideMyLocationFromPage()">Hide</button></p>'
        + '<ul id="places"></ul>';
    document.querySelector('h1').textContent = document.title;
    var list = document.getElementById('places');
    places.forEach(function (place) {
        var item = document.createElement('li');
        item.textContent = place.name;
        item.onclick = function () { openInfoWindow(item, place); };
        list.appendChild(item);
    });
}

function openInfoWindow(item, place) {
    closeActiveInfoWindow();
    var info = document.createElement('div');
    info.textContent = place.lat + ', ' + place.lng + ' ';
    if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
        var navigate = document.createElement('button');
        navigate.textContent = 'Navigate';
        navigate.onclick = function (event) {
            event.stopPropagation();
            andromomap.navigateToLocation(place.lat, place.lng);
        };
        info.appendChild(navigate);
    }
    item.appendChild(info);
    activeInfoWindow = info;
}

function closeActiveInfoWindow() {
    if (activeInfoWindow) {
        activeInfoWindow.parentNode.removeChild(activeInfoWindow);
        activeInfoWindow = null;
    }
}

function refreshCurrentLocationMarker(center) {
    if (!andromomap.isLocationAvailable()) {
        return;
    }
    var marker = document.getElementById('myLocation');
    document.getElementById('myPosition').textContent =
        andromomap.getLatitude() + ', ' + andromomap.getLongitude();
    marker.hidden = false;
    if (center) {
        marker.scrollIntoView();
    }
}

function hideMyLocation() {
    document.getElementById('myLocation').hidden = true;
}

// The page's own Hide button also stops the location request.
function hideMyLocationFromPage() {
    hideMyLocation();
    andromomap.stopLocationRequest();
}
