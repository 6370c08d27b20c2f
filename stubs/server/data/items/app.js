// Stand-in platform server (test/host double, not the product): offline portal script.
window.addEventListener("load", function () {
  document.title = "MobileApp offline" + (window.__pms && __pms.version ? " " + __pms.version : "");
});
