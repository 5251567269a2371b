/*
 * Map shared by map_view.html and map_download.html. Web Mercator tiles of the layer the app names
 * through the DRAREREN bridge (getLayerToDisplay, getMapLayersProperties: a JSON array of layers
 * {id, name, layer_key, extension, url1..url3, resolutions, attribution}); the tile of zoom z at
 * x, y is <url><layer_key>/<z>/<x>/<y>.<extension>. Dragging pans, the buttons zoom, and each page draws
 * its own vectors on the canvas in drawOverlay(g).
 */
var TILE = 256;
var map = { zoom: 4, lon: 7.0, lat: 46.0, minZoom: 0, width: 0, height: 0 };
var layers = [], layer = null, noInternet = false, tiles = {}, tileSeq = 0;

function lonToX(lon, z) { return (lon + 180) / 360 * TILE * Math.pow(2, z); }
function latToY(lat, z) {
    var s = Math.sin(Math.max(-85.05, Math.min(85.05, lat)) * Math.PI / 180);
    return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE * Math.pow(2, z);
}
function xToLon(x, z) { return x / (TILE * Math.pow(2, z)) * 360 - 180; }
function yToLat(y, z) { return Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / (TILE * Math.pow(2, z)))) * 180 / Math.PI; }
function toScreen(lon, lat) {
    return { x: lonToX(lon, map.zoom) - lonToX(map.lon, map.zoom) + map.width / 2,
             y: latToY(lat, map.zoom) - latToY(map.lat, map.zoom) + map.height / 2 };
}
function toLonLat(px, py) {
    return { lon: xToLon(lonToX(map.lon, map.zoom) + px - map.width / 2, map.zoom),
             lat: yToLat(latToY(map.lat, map.zoom) + py - map.height / 2, map.zoom) };
}
function maxZoom() { return layer ? layer.maxZoom : 18; }
function metersToPixels(meters, lat) { return meters * Math.pow(2, map.zoom) / (156543.034 * Math.cos(lat * Math.PI / 180)); }

function loadLayers() {
    var data;
    try { data = JSON.parse(DRAREREN.getMapLayersProperties() || "[]"); } catch (e) { data = []; }
    if (!Array.isArray(data)) data = data.maps || data.layers || [];
    layers = data.map(function (l) {
        return { id: Number(l.id), key: l.layer_key || "", ext: l.extension || "png", attribution: l.attribution || "",
                 urls: [l.url1, l.url2, l.url3].filter(function (u) { return u; }),
                 maxZoom: l.resolutions ? String(l.resolutions).split(",").length - 1 : 18 };
    });
}

/* An unknown id shows the first layer; with no layer the map stays blank. */
function setLayer(id) {
    layer = layers.filter(function (l) { return l.id == id; })[0] || layers[0] || null;
    for (var key in tiles) removeTile(key);
    document.getElementById("attribution").textContent = layer ? layer.attribution : "";
    map.zoom = Math.max(map.minZoom, Math.min(maxZoom(), map.zoom));
}

function tileUrl(z, x, y) {
    var root = layer.urls[(x + y) % layer.urls.length];
    return { root: root, url: root + layer.key + "/" + z + "/" + x + "/" + y + "." + layer.ext };
}

/* A tile comes from the app's cache when tileFromStorage (page) names a file, else from the network. */
function addTile(key, z, x, y) {
    var img = document.createElement("img"), t = tileUrl(z, x, y);
    img.tileId = ++tileSeq;
    img.loaded = false;
    img.onload = function () { img.loaded = true; };
    img.onerror = function () {
        img.style.visibility = "hidden";
        if (img.src.indexOf("file:") == 0) DRAREREN.emptyCacheAndReload("tile " + key);
    };
    var path = tileFromStorage(t, img.tileId);
    if (path) img.src = "file://" + path; else if (!noInternet) img.src = t.url;
    tiles[key] = img;
    document.getElementById("tiles").appendChild(img);
    return img;
}
function removeTile(key) { tiles[key].parentNode.removeChild(tiles[key]); delete tiles[key]; }

function drawTiles() {
    var n = Math.pow(2, map.zoom), seen = {};
    var left = lonToX(map.lon, map.zoom) - map.width / 2, top = latToY(map.lat, map.zoom) - map.height / 2;
    if (layer && layer.urls.length) {
        for (var y = Math.max(0, Math.floor(top / TILE)); y <= Math.min(n - 1, Math.floor((top + map.height) / TILE)); y++) {
            for (var x = Math.floor(left / TILE); x <= Math.floor((left + map.width) / TILE); x++) {
                var key = map.zoom + "/" + x + "/" + y;
                var img = tiles[key] || addTile(key, map.zoom, ((x % n) + n) % n, y);
                img.style.left = Math.round(x * TILE - left) + "px";
                img.style.top = Math.round(y * TILE - top) + "px";
                seen[key] = true;
            }
        }
    }
    for (var k in tiles) if (!seen[k]) removeTile(k);
}

function render() {
    map.width = window.innerWidth;
    map.height = window.innerHeight;
    if (!map.width || !map.height) {
        var size = JSON.parse(DRAREREN.getWebviewSize()), ratio = window.devicePixelRatio || 1;
        map.width = Math.round(size.x / ratio);
        map.height = Math.round(size.y / ratio);
    }
    drawTiles();
    var canvas = document.getElementById("overlay");
    canvas.width = map.width;
    canvas.height = map.height;
    drawOverlay(canvas.getContext("2d"));
}

function zoomTo(z) {
    map.zoom = Math.max(map.minZoom, Math.min(maxZoom(), Math.round(z)));
    render();
}

/* onTap(lonLat, x, y) after a tap, onMoveEnd() after a drag. */
function initMap(onTap, onMoveEnd) {
    var el = document.getElementById("map"), down = null, moved = false;
    el.addEventListener("pointerdown", function (e) { down = { x: e.clientX, y: e.clientY }; moved = false; });
    el.addEventListener("pointermove", function (e) {
        if (!down) return;
        var dx = e.clientX - down.x, dy = e.clientY - down.y;
        if (!moved && Math.abs(dx) + Math.abs(dy) < 8) return;
        moved = true;
        down = { x: e.clientX, y: e.clientY };
        var c = toLonLat(map.width / 2 - dx, map.height / 2 - dy);
        map.lon = ((c.lon + 540) % 360) - 180;
        map.lat = Math.max(-85, Math.min(85, c.lat));
        render();
    });
    el.addEventListener("pointerup", function (e) {
        if (!down) return;
        down = null;
        if (moved) onMoveEnd(); else onTap(toLonLat(e.clientX, e.clientY), e.clientX, e.clientY);
    });
    el.addEventListener("pointercancel", function () { down = null; });
    window.addEventListener("resize", render);
}

function dot(g, p, radius, fill, stroke) {
    g.beginPath();
    g.arc(p.x, p.y, radius, 0, 2 * Math.PI);
    if (fill) { g.fillStyle = fill; g.fill(); }
    if (stroke) { g.strokeStyle = stroke; g.lineWidth = 2; g.stroke(); }
}
function text(g, p, s) {
    g.font = "12px sans-serif";
    g.lineWidth = 3;
    g.strokeStyle = "#ffffff";
    g.strokeText(s, p.x + 8, p.y - 8);
    g.fillStyle = "#000000";
    g.fillText(s, p.x + 8, p.y - 8);
}
