// Evaluated on the shared engine when the js processes load.
// lorrorixJsFun: the bridge that calls a registered function by name (JsFun.doFun).
var lorrorixJsFun = Java.type("com.lorrorix.lowcode.process.js.JsFun");

// _fun.<name>(args...) calls the function registered under <name>, custom functions first.
var _fun = {
    __noSuchProperty__: function (name) {
        return function () {
            var values = new java.util.ArrayList();
            for (var i = 0; i < arguments.length; i++) {
                values.add(arguments[i]);
            }
            return lorrorixJsFun.doFun(name, values.toArray());
        };
    }
};
